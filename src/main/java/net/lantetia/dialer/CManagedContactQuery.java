/*
 * Supplies the column names and content URI of the contacts provider's phone rows so callers can
 * build queries against them. It also formats a phone-type code as its label and decodes a
 * contact's photo at normal or large size through the application's content resolver.
 */
package net.lantetia.dialer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.IOException;
import java.io.InputStream;

import shared.MobileVoip.MobileApplication;

/**
 * Column names, URI and photo loading for the phone rows of the contacts provider
 * (ContactsContract), whose contact ids are unique.
 */
public class CManagedContactQuery
{
	private static CManagedContactQuery			m_cInstance = null;

	private CManagedContactQuery()
	{
	}

	public static CManagedContactQuery getInstance()
	{
		// Created on the first call and reused afterwards.
		if (m_cInstance == null) {
			m_cInstance = new CManagedContactQuery();
		}
		return m_cInstance;
	}

	public String getName()
	{
		return Phone.DISPLAY_NAME;
	}

	public String getFavorite()
	{
		return Phone.STARRED;
	}

	public String getNumber()
	{
		return Phone.NUMBER;
	}

	public String getId()
	{
		return Phone.CONTACT_ID;
	}

	public String getType()
	{
		return Phone.TYPE;
	}

	public Uri getUri()
	{
		return Phone.CONTENT_URI;
	}

	public String getTypeLabel(int iPhoneType, Context context)
	{
		return Phone.getTypeLabel(context.getResources(), iPhoneType, "").toString();
	}

	public boolean UniqueContactIds()
	{
		return true;
	}

	public Bitmap loadContactPhoto(String sId)
	{
		return loadPhoto(sId, false);
	}

	public Bitmap loadLargeContactPhoto(String sId)
	{
		return loadPhoto(sId, true);
	}

	/**
	 * Null when the contact has no photo.
	 */
	private Bitmap loadPhoto(String sId, boolean bLarge)
	{
		// The id must be a decimal number; a non-numeric id throws NumberFormatException.
		Uri cUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(sId));
		InputStream cInputStream = Contacts.openContactPhotoInputStream(MobileApplication.instance.getContentResolver(), cUri, bLarge);
		if (cInputStream == null)
			return null;
		try {
			// Also null when the stream holds no decodable image.
			return BitmapFactory.decodeStream(cInputStream);
		} finally {
			// The stream is closed even when decoding throws, and a failure to close is ignored so
			// the decoded bitmap is still returned.
			try {
				cInputStream.close();
			} catch (IOException e) {
			}
		}
	}
}
