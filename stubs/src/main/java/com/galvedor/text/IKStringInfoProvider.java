// Stand-in for the application platform: what a client offers to render texts (nothing in the stand-in).
package com.galvedor.text;

public interface IKStringInfoProvider
{
}
