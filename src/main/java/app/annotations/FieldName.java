/*
 * Runtime-retained annotation giving a name plus alternate names, which default to none.
 */
package app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FieldName {
    String value();
    String[] alternate() default {};
}
