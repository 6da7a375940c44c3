// Stand-in for the transactional platform's @Asynchronous annotation: the method runs on the platform's worker thread, after the calling transaction (AsynchronousMethods).
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Asynchronous {
}
