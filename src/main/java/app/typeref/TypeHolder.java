/*
 * Wraps a reflective Java type in canonical Gson form so it can serve as a value key. The raw
 * class and hash code are computed once in the constructor. Equality compares the canonical types
 * structurally through Gson's type utilities.
 */
package app.typeref;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;
import java.util.Objects;

public class TypeHolder {
   private final Type type;
   private final Class rawType;
   private final int hash;

   private TypeHolder(Type type) {
      Objects.requireNonNull(type);
      this.type = $Gson$Types.canonicalize((Type)type);
      this.rawType = $Gson$Types.getRawType(this.type);
      this.hash = this.type.hashCode();
   }

   public static TypeHolder ofClass(Class cls) { return new TypeHolder(cls); }

   public static TypeHolder ofType(Type type) { return new TypeHolder(type); }

   public final Class getRawType() { return this.rawType; }

   public final Type getType() { return this.type; }

   public final boolean equals(Object other) { return other instanceof TypeHolder && $Gson$Types.equals(this.type, ((TypeHolder)other).type); }

   public final int hashCode() { return this.hash; }

   public final String toString() { return $Gson$Types.typeToString(this.type); }
}
