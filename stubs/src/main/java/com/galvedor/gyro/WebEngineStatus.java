// Stand-in for the application platform: the support status of a client's web engine.
package com.galvedor.gyro;

public interface WebEngineStatus
{
	enum Status
	{
		ENDED, BEHIND, PATCHED, NOT_ASSESSED
	}
}
