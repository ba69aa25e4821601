// Stand-in for the application platform: message box icons and the answer callback.
package com.galvedor.gyro;

public interface IMessageBox
{
	enum Icon
	{
		information, warning, error, question_circle
	}

	/** Called with the index of the button picked (0 = first). */
	@FunctionalInterface
	interface Callback
	{
		void onChoice(int choice);
	}
}
