package com.ellaza.elecnorprp.model;

import com.ellaza.elecnorprp.utils.AppUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Clase base para comodidad
 *
 */

public class BaseEntity implements Serializable {
    private String firstText;
    /**
     * The four text fields start as "" rather than null.
     */
    public BaseEntity() {
        super();
        this.firstText = "";
        this.secondText = "";
        this.thirdText = "";
        this.fourthText = "";
    }

    private String secondText;

    private String thirdText;

    private String fourthText;

    /**
     * Método reflection para recuperar el valor de una propiedad mediante su getter.
     * Devuelve cadena vacía si no hay getter, si falla la llamada o si el valor es null.
     */
    @SuppressWarnings("unchecked")
    public static Object readProperty(Object target, String fieldName) {
        // The getter name is "get" plus the capitalized field name, so "title" calls getTitle().
        // Only public getters are found. A null target throws.
        Class clazz = target.getClass();
        Object result = "";

        try {
            Method getter = clazz.getMethod("get"
                    + AppUtils.capitalize(fieldName));
            Object returnVal = getter.invoke(target);
            result = returnVal != null ? returnVal : "";
        } catch (NoSuchMethodException x) {
            // sin getter: se devuelve cadena vacía
        } catch (IllegalAccessException y) {
            y.printStackTrace();
        } catch (InvocationTargetException z) {
            z.printStackTrace();
        }

        return result;
    }

    /**
     * Only the fields declared by the runtime class are listed, not inherited ones. Each value is
     * read through its getter, so a field without a public getter prints as empty.
     */
    @Override
    public String toString() {
        String className = getClass().getSimpleName() + "[";
        StringBuilder sb = new StringBuilder();
        Field[] fields = getClass().getDeclaredFields();

        for (Field field : fields) {
            sb.append(sb.length() == 0 ? "" : ", ");
            sb.append(field.getName());
            sb.append("=");
            sb.append((String) readProperty(this, field.getName())
                    .toString());
        }

        return className + sb.toString() + "]";
    }
}
