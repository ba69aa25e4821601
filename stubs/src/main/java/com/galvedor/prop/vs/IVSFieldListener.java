// Stand-in for the application platform: a listener of a field (a panel component showing it).
package com.galvedor.prop.vs;

public interface IVSFieldListener
{
}
