package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a params object (static or not, in the class or its superclasses) as a request
 * parameter. A null value is left out unless required, which sends it empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {
    HttpMethod method();

    String name();

    boolean required() default false;
}
