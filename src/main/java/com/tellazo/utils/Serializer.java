package com.tellazo.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of model objects to and from byte arrays (stored as SQLite blobs).
 * Failures are thrown as unchecked exceptions.
 */
public class Serializer
{
	public static byte[] serialize(Object obj)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			// Closing flushes the object stream's buffered bytes; reading the array before this
			// could give incomplete data.
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Object deserialize(byte[] data)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try
			{
				// Bytes written for a class that has since changed in an incompatible way fail
				// here, and the failure is rethrown unchecked.
				return in.readObject();
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}
}
