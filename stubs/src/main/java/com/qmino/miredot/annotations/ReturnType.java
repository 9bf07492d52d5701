// Stand-in for the miredot documentation annotation of that name (not served by Maven Central):
// it only documents a REST method for the documentation generator and does nothing at run time.
package com.qmino.miredot.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER})
public @interface ReturnType {
    String value();
}
