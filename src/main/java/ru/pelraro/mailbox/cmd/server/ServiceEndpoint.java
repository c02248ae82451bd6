package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The service a command talks to. Scheme and host are names of string resources ("string/x"),
 * looked up at run time; the preference NetworkCommand.PREF_SERVER_URL overrides both.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceEndpoint {
    String key();

    String defaultScheme();

    String defaultHost();

    boolean addDefaultParams() default true;

    boolean addAuthParams() default true;

    boolean signRequest() default true;
}
