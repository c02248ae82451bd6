package ru.pelraro.mailbox.serverapi.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The CacheController that hears start and finish of the annotated command's futures.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CacheControllerClass {
    Class<? extends RequestArbitor.CacheController> controller();
}
