/*
 * Runtime-retained annotation carrying a class and a null-safety flag that defaults to true.
 */
package app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterType {
    Class value();
    boolean nullSafe() default true;
}
