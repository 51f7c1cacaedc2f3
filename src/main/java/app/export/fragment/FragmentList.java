package app.export.fragment;

import java.util.ArrayList;

/**
 * The fragments of a chapter (or a whole book) in text order.
 */
public class FragmentList extends ArrayList<Fragment> {

  public Fragment add(String key, String text) {
    // Duplicate keys are allowed; findFragment returns only the earliest.
    Fragment fragment = new Fragment(key, text);
    add(fragment);
    return fragment;
  }

  /**
   * The first fragment with the key, or null.
   */
  public Fragment findFragment(String key) {
    for (Fragment fragment : this) {
      // A null key argument matches nothing.
      if (fragment.getKey().equals(key)) {
        return fragment;
      }
    }
    return null;
  }
}
