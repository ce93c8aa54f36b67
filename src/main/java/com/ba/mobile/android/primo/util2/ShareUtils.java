/*
 * Builds share intents for Android. One path is a text chooser that lists every app able to take a
 * plain-text send except one excluded package. The other path shares a single file, either a
 * contact's saved vCard or a given File, through the app's FileProvider with a MIME type taken
 * from the file extension.
 */
package com.ba.mobile.android.primo.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {
	
	public static Intent createChooserIntent(Context context, String packageToExclude, String title, String subject, String text) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent pShareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		
		// A throwaway share intent is used only to ask the PackageManager which activities accept
		// a plain-text send.
		List<ResolveInfo> pResolveInfo = context.getPackageManager().queryIntentActivities(createShareIntent(subject, text), 0);
		
		if (!pResolveInfo.isEmpty()) {
			for (ResolveInfo pInfo : pResolveInfo) {
				// A new intent is built for each activity because setPackage changes the intent,
				// and each list entry must target exactly one package.
				Intent pIntent = createShareIntent(subject, text);
				String pPackageToExclude = pInfo.activityInfo.packageName;
				// Package names are compared without regard to case, and only activities of
				// packageToExclude are left out.
				if (!pPackageToExclude.equalsIgnoreCase(packageToExclude)) {
					pIntent.setPackage(pInfo.activityInfo.packageName);
					targetedShareIntents.add(pIntent);
				}
			}
			
			// The first targeted intent becomes the chooser's main target. The rest are passed as
			// EXTRA_INITIAL_INTENTS, so each remaining activity appears once in the chooser.
			Intent pChooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
			pChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
			return pChooserIntent;
		}
		
		return null;
	}
	
	private static Intent createShareIntent(String subject, String text) {
		Intent pIntent = new Intent(Intent.ACTION_SEND);
		pIntent.setType("text/plain");
		pIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		pIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return pIntent;
	}
	
	public static void shareMediaFile(Activity iActivity, Contact iContact) {		
		// ContactCache writes the contact as a file and returns its path. A null path means
		// nothing is shared.
		String pFilePath = ContactCache.getInstance().saveVcfFile(iContact);
		
		if (pFilePath != null) {
			File pFile = new File(pFilePath);
			// The extension is the text after the last dot. "/x/card.VCF" gives "VCF", which is
			// lowercased below to "vcf" for the MIME lookup. A path with no dot gives the whole
			// path.
			final String pExtension = pFilePath.substring(pFilePath.lastIndexOf(".") + 1);
			
			final Intent pInteIntent = new Intent();
			pInteIntent.setAction(Intent.ACTION_SEND);
			// FileProvider turns the file into a content URI under this authority. The file must
			// lie in a path set up for that provider, or getUriForFile throws
			// IllegalArgumentException.
			pInteIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(iActivity, "com.primo.mobile.android.app.provider", pFile));
			
			pInteIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(pExtension.toLowerCase()));
			
			// The chooser is started only when PrimoApplication.canResolve accepts the intent.
			if (PrimoApplication.getInstance().canResolve(pInteIntent)) {
				iActivity.startActivity(Intent.createChooser(pInteIntent, ""));
			}
		}	
	}
	
	public static void shareFile(Activity iActivity, File iFile, String iFilePath) {		
		if (iFile != null) {
			// iFilePath is used only for the extension, while the URI comes from iFile. So
			// iFilePath must be non-null whenever iFile is.
			final String pExtension = iFilePath.substring(iFilePath.lastIndexOf(".") + 1);
			
			final Intent pInteIntent = new Intent();
			pInteIntent.setAction(Intent.ACTION_SEND);
			pInteIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(iActivity, "com.primo.mobile.android.app.provider", iFile));
			
			pInteIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(pExtension.toLowerCase()));
			
			if (PrimoApplication.getInstance().canResolve(pInteIntent)) {
				iActivity.startActivity(Intent.createChooser(pInteIntent, ""));
			}
		}	
	}
}
