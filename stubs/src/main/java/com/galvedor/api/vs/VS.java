// Stand-in for the application platform: binds a handler class to a VS reference.
package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VS
{
	String ref();
}
