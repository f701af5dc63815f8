/*
 * Keeps one Tesseract engine alive across OCR calls: init and variable setup run once, and
 * disposal waits for close.
 */
package de.bramezo.scan;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract1;

public class HighPerformanceTesseract extends Tesseract1 implements ITesseract
{
	private boolean initialized;

	public HighPerformanceTesseract()
	{
		initialized = false;
	}
	
	@Override
	protected void init()
	{
		if(!initialized)
		{
			super.init();
			super.setVariables();
			initialized = true;
		}
	}
	
	@Override
	protected void setVariables()
	{
		//Do nothing because it was already done in init!
	}
	
	@Override
	protected void dispose()
	{
			//Do nothing
	}

	/**
	 * This is the only release path, since dispose does nothing; initialized stays true
	 * afterwards, so init never runs again.
	 */
	public void close()
	{
		super.dispose();
	}
}
