/*
 * Holds listeners through weak references, so a listener can be garbage collected without being
 * removed. getListeners returns strong references to the live listeners and prunes cleared
 * entries.
 */
package com.tellazo.shoppoints.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WeakObserver<I>
{
	private ArrayList<WeakReference<I>> listeners;
	
	public WeakObserver()
	{
		listeners = new ArrayList<WeakReference<I>>();
	}
	
	
	public void addListener(I listener)
	{
		listeners.add(new WeakReference<I>(listener));
	}
	
	public void removeListener(I listener)
	{
		for (int i=0; i<listeners.size(); ++i)
		{
			WeakReference<I> ref = listeners.get(i);
			
			// Matches by identity and also drops cleared references; stepping the index back after
			// each removal keeps the next element from being skipped.
			if (ref.get() == null || ref.get() == listener)
			{
				listeners.remove(i);
				--i;
			}
		}
	}
	
	public List<I> getListeners()
	{
		ArrayList<I> result = new ArrayList<I>();
		
		for (int i=0; i<listeners.size(); ++i)
		{
			WeakReference<I> ref = listeners.get(i);
			I listener = ref.get();
			
			if (listener == null)
			{
				listeners.remove(i);
				--i;
			}
			else
			{
				result.add(listener);
			}
		}
		
		return result;
	}
}
