package app.annotations;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

/**
 * Lets Gson read and write each field under the JSON key its FieldName gives; a field without
 * one keeps its own name.
 */
public class FieldNameStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field field) {
        FieldName name = field.getAnnotation(FieldName.class);
        // Without FieldName, Gson uses the Java field name unchanged.
        return name != null ? name.value() : field.getName();
    }
}
