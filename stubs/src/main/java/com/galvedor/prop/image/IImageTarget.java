// Stand-in for the application platform: something an image can be shown from.
package com.galvedor.prop.image;

public interface IImageTarget
{
}
