// Stand-in for the application platform: several @OnVSChange on one method.
package com.galvedor.api.vs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnVSChanges
{
	OnVSChange[] value();
}
