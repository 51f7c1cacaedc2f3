/*
 * Key made of three classes, whose equality and hash code combine all three. The first two classes
 * must be non-null whenever equals or hashCode runs, so an instance from the no-argument
 * constructor needs setClasses before it is compared or hashed. The third may be null:
 * bothNullOrEqual treats two nulls as equal, and a null third class adds 0 to the hash.
 */
package app.keys;

import com.bumptech.glide.util.Util;

public class MultiClassKey {
  private Class firstClass;
  private Class secondClass;
  private Class thirdClass;

  public MultiClassKey() {
  }

  public void setClasses(Class firstClass, Class secondClass, Class thirdClass) {
    this.firstClass = firstClass;
    this.secondClass = secondClass;
    this.thirdClass = thirdClass;
  }

  @Override
  public boolean equals(Object o) {
      if (this == o) {
          return true;
      }
      if (o == null || getClass() != o.getClass()) {
          return false;
      }
      final MultiClassKey that = (MultiClassKey) o;
    if (!firstClass.equals(that.firstClass)) {
      return false;
    }
      if (!secondClass.equals(that.secondClass)) {
          return false;
      }
      if (!Util.bothNullOrEqual(thirdClass, that.thirdClass)) {
          return false;
      }
    return true;
  }

  @Override
  public int hashCode() {
    int result = firstClass.hashCode();
    result = 31 * result + secondClass.hashCode();
      result = 31 * result + (thirdClass != null ? thirdClass.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MultiClassKey{"
    + "first=" + firstClass
    + ", second=" + secondClass
    + '}';
  }
public MultiClassKey(Class first, Class second, Class thrid){
    this.setClasses(first, second, thrid);
}
}
