/*
 * Loads images into Android views with Picasso and posts text and background changes, picking
 * between a normal request and a cache-only request (NetworkPolicy.OFFLINE) based on
 * NetworkUtils.isNetworkConnected. Each public method checks its view and source on the caller's
 * thread and then usually posts the Picasso work through PrimoApplication.post. Banner and avatar
 * loads use anonymous Target objects rather than loading straight into an ImageView. Those targets
 * sit in the shared targets set from keep until their own callback removes them. Avatar loads fall
 * back to the avatar file located by ImageManager.getAvatarPath, and avatars fetched from the
 * network are written back there.
 */
package com.ba.mobile.android.primo.util2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Singleton whose only state is the Picasso targets in flight, kept until their load ends; each
 * method takes its views and sources as arguments, and all UI work goes through
 * PrimoApplication.post.
 */
public class ImageLoader {
    /**
     * Tag that logMessage passes to LogManager with every debug entry.
     */
    private static final String TAG = "a";
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance
     * callers reach.
     */
    private static ImageLoader instance;
    /**
     * Holds strong references to anonymous Target instances, which Picasso otherwise keeps only
     * weakly, so a pending load is not collected before its callback fires. The synchronized
     * wrapper lets adds from posted runnables and removes from Picasso callbacks share the set.
     */
    private final Set<Target> targets = Collections.synchronizedSet(new HashSet<Target>());

    /**
     * Registers the target and returns the same object, so it can be written inline inside
     * into(...). Every target passed here must call targets.remove(this) in both onBitmapLoaded
     * and onBitmapFailed, or it stays in the set.
     */
    private Target keep(Target target){
        targets.add(target);
        return target;
    }

    private ImageLoader(){
    }

    /**
     * The first call builds the instance and every later call returns that same object.
     */
    public static ImageLoader getInstance(){
        if(instance == null){
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Changes visibility every time but sets the text only when visibility is View.VISIBLE. For
     * example, passing View.GONE with "Hi" hides the view and leaves its previous text in place. A
     * null view returns before anything is posted.
     */
    public void setTextAndVisibility(final int visibility, final CharSequence charSequence, final TextView textView){
        if(textView == null){
            return;
        }
        PrimoApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if(textView != null) {
                    textView.setVisibility(visibility);
                    if (visibility == View.VISIBLE) {
                        textView.setText(charSequence);
                    }
                }
            }
        });
    }

    /**
     * The drawable is passed to setBackground unchanged, so a null drawable clears the view's
     * background.
     */
    public void setBackgroundDrawable(final Drawable drawable, final ImageView imageView){
        if(imageView == null){
            return;
        }
        PrimoApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
            if(imageView != null) {
                imageView.setBackground(drawable);
            }
            }
        });
    }

    /**
     * The placeHolder resource is used both while loading and as Picasso's error image. The error
     * resource is never given to Picasso: it is only set as the view's background when there is no
     * url or when the load fails.
     */
    public void loadImage(final ImageView imageView, final int placeHolder, final int error, final String url){
        if(imageView == null){
            return;
        }
        // With no url, Picasso is never called; the view shows placeHolder as its image over the
        // error drawable as its background.
        if(url == null || url.isEmpty()){
            PrimoApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(placeHolder);
                    imageView.setBackground(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), error));
                }
            });
            return;
        }
        PrimoApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked when the posted runnable executes, not when loadImage is
                // called.
                if(NetworkUtils.isNetworkConnected()){
                    Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                            .placeholder(placeHolder)
                            .error(placeHolder)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                // Picasso has already applied placeHolder through .error(); this
                                // callback sets it again and adds the error drawable as the
                                // background.
                                @Override
                                public void onError() {
                                    imageView.setImageResource(placeHolder);
                                    imageView.setBackground(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), error));
                                }
                            });
                }else{
                    // Offline the same url is requested with NetworkPolicy.OFFLINE; every other step
                    // matches the connected branch so both paths render alike.
                    Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .placeholder(placeHolder)
                            .error(placeHolder)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    imageView.setImageResource(placeHolder);
                                    imageView.setBackground(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), error));
                                }
                            });
                }
            }
        });
    }

    /**
     * Empty path, missing file and failed decode all end in the same state: placeHolder as the
     * image and the error drawable as the background. Only an existing file reaches Picasso.
     */
    public void loadLocalImage(final ImageView imageView, final int placeHolder, final int error, final String path){
        if(imageView == null){
            return;
        }
        if(path == null || path.isEmpty()) {
            PrimoApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(placeHolder);
                    imageView.setBackground(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), error));
                }
            });
            return;
        }


        // The existence check runs on the caller's thread before posting. A file removed in the
        // meantime reaches onError instead.
        final File file = new File(path);

        if(!file.exists()) {
            PrimoApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageResource(placeHolder);
                    imageView.setBackground(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), error));
                }
            });
        }else{
            PrimoApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // No .error() is set on this request, so the onError callback alone supplies
                    // the fallback images.
                    Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(file)
                            .placeholder(placeHolder)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    imageView.setImageResource(placeHolder);
                                    imageView.setBackground(ContextCompat.getDrawable(PrimoApplication.getInstance().getApplicationContext(), error));
                                }
                            });
                }
            });
        }
    }

    /**
     * One downloaded bitmap feeds three views: a blurred copy goes to blurredView, the original
     * goes to imageView and thumbView, and then container is shown. Only imageView and url are
     * checked up front; when they are missing, container keeps whatever visibility it already had.
     */
    public void loadBannerImages(final ImageView blurredView, final ImageView imageView, final ImageView thumbView, final RelativeLayout container, final String url){
        if(imageView == null){
            return;
        }
        if(url == null || url.isEmpty()){
            return;
        }
        PrimoApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Both branches pass identical targets, so banner handling does not depend on
                // connectivity. The only difference is that the offline request may only be served
                // from Picasso's caches.
                if(NetworkUtils.isNetworkConnected()){
                    Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                            .noPlaceholder()
                            .into(keep(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                    // Removed at the start of each callback so the set holds only
                                    // loads still pending.
                                    targets.remove(this);
                                    // A null bitmap leaves all three views and the container's
                                    // visibility untouched.
                                    if(bitmap != null){
                                        blurredView.setImageBitmap(ImageManager.blurBitmap(bitmap));
                                        imageView.setImageBitmap(bitmap);
                                        thumbView.setImageBitmap(bitmap);
                                        container.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    targets.remove(this);
                                    // A failed load hides the whole banner instead of leaving
                                    // empty views showing.
                                    container.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            }));
                }else{
                    // The NetworkPolicy.OFFLINE request succeeds only if the url was cached by an
                    // earlier load; otherwise onBitmapFailed hides the container.
                    Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .noPlaceholder()
                            .into(keep(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                    targets.remove(this);
                                    if(bitmap != null){
                                        blurredView.setImageBitmap(ImageManager.blurBitmap(bitmap));
                                        imageView.setImageBitmap(bitmap);
                                        thumbView.setImageBitmap(bitmap);
                                        container.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    targets.remove(this);
                                    container.setVisibility(View.GONE);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            }));
                }
            }
        });
    }

    /**
     * Online, the url is loaded into acTarget. On success it shows the bitmap over placeHolder,
     * puts a blurred copy into secondaryView when one is given, and saves network results as the
     * avatar file. On failure it falls back to that saved file. Offline, it goes straight to the
     * saved file. No placeholder is applied while loading, so the view keeps its current image
     * until a bitmap arrives.
     */
    public void loadUserImageFromUrl(final ImageView imageView, final ImageView secondaryView, final int placeHolder, final String url, final boolean forceNetworking){
        if(imageView == null){
            logMessage("loadUserImageFromUrl imageView is null");
            return;
        }
        if(url == null || url.isEmpty()){
            logMessage("loadUserImageFromUrl url is null or empty");
            return;
        }
        // Logged on the caller's thread before posting; the following START RUN entry marks when
        // the posted runnable actually executes.
        logMessage("loadUserImageFromUrl url =" + url +" ,forceNetworking =" + forceNetworking);
        PrimoApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                logMessage("loadUserImageFromUrl START RUN");
                if(NetworkUtils.isNetworkConnected()){
                    // A single target serves both the cached and the forceNetworking request
                    // below, so success and failure handling is the same either way.
                    Target acTarget = keep(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            targets.remove(this);

                            if(bitmap != null){
                                imageView.setImageBitmap(bitmap);
                                // placeHolder is set as the background behind the loaded bitmap.
                                imageView.setBackgroundResource(placeHolder);
                                if (secondaryView != null) {
                                    secondaryView.setImageBitmap(ImageManager.blurBitmap(bitmap));
                                }
                                logMessage("loadUserImageFromUrl LoadedFrom = " + loadedFrom.toString() + " forceNetworking =" + forceNetworking);
                                // Only bitmaps whose LoadedFrom is NETWORK are saved. A MEMORY or
                                // DISK hit, for example a repeat call without forceNetworking,
                                // does not rewrite the avatar file.
                                if(loadedFrom.equals(Picasso.LoadedFrom.NETWORK)){
                                    // the bitmap is from the network
                                    //save it to local storage
                                    ImageManager.saveAvatarBitmap(PrimoApplication.getInstance().getApplicationContext(), bitmap);
                                }
                            }else{
                                logMessage("loadUserImageFromUrl   onBitmapLoaded  bitmap is NULL");
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            targets.remove(this);
                            logMessage("loadUserImageFromUrl   onBitmapFailed");
                            // the avatar could not be loaded from the url,
                            // so we'll try to load the locally saved copy
                            final String avatarPath = ImageManager.getAvatarPath(PrimoApplication.getInstance().getApplicationContext());
                            // With no saved avatar path or no file, nothing more happens and the
                            // view keeps whatever it showed before.
                            if(avatarPath != null && !avatarPath.equals("")){
                                // we have a avatar, so lets load it here//
                                final File avatarFile = new File(avatarPath);
                                if(avatarFile.exists()) {
                                    // we need to try load the user image from disk
                                    PrimoApplication.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Picasso.with(PrimoApplication.getInstance().getApplicationContext())
                                                    .load(avatarFile)
                                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                                    .noPlaceholder()
                                                    .into(keep(new Target() {
                                                        @Override
                                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                                            targets.remove(this);
                                                            if(bitmap != null){
                                                                imageView.setImageBitmap(bitmap);
                                                                imageView.setBackgroundResource(placeHolder);
                                                                if(secondaryView != null) {
                                                                    secondaryView.setImageBitmap(ImageManager.blurBitmap(bitmap));
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onBitmapFailed(Drawable errorDrawable) {
                                                            targets.remove(this);
                                                        }

                                                        @Override
                                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                        }
                                                    }));
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            logMessage("loadUserImageFromUrl   onPrepareLoad");
                        }
                    });

                    // Without forceNetworking the request uses Picasso's default memory and disk
                    // caches, so a cached avatar can be returned without a fresh download.
                    if(!forceNetworking) {
                        Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                                .noPlaceholder()
                                .into(acTarget);
                        logMessage("loadUserImageFromUrl Force network = false");
                        return;
                    }

                    // forceNetworking passes MemoryPolicy.NO_CACHE and NetworkPolicy.NO_CACHE so the avatar is
                    // requested without the default cache settings.
                    Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .noPlaceholder()
                            .into(acTarget);
                    // Reached only on the forceNetworking path, because the cached path returns
                    // right after starting its request.
                    logMessage("loadUserImageFromUrl Force network = true");

                }else{
                    // we are offline - so try to load the locally saved copy
                    logMessage("loadUserImageFromUrl does not have INTERNET");
                    // Offline, the saved avatar file is used directly, with the same handling as
                    // the fallback in onBitmapFailed.
                    String avatarPath = ImageManager.getAvatarPath(PrimoApplication.getInstance().getApplicationContext());
                    if(avatarPath != null && !avatarPath.equals("")){
                        // we have a avatar, so lets load it here//
                        final File avatarFile = new File(avatarPath);
                        if(avatarFile.exists()) {
                            // we need to try load the user image from disk
                            PrimoApplication.getInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    Picasso.with(PrimoApplication.getInstance().getApplicationContext())
                                            .load(avatarFile)
                                            .networkPolicy(NetworkPolicy.OFFLINE)
                                            .noPlaceholder()
                                            .into(keep(new Target() {
                                                @Override
                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                                    targets.remove(this);
                                                    if(bitmap != null){
                                                        imageView.setImageBitmap(bitmap);
                                                        imageView.setBackgroundResource(placeHolder);
                                                        if(secondaryView != null) {
                                                            secondaryView.setImageBitmap(ImageManager.blurBitmap(bitmap));
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onBitmapFailed(Drawable errorDrawable) {
                                                    targets.remove(this);
                                                }

                                                @Override
                                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                }
                                            }));
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks up a Contact by key in ContactCache. A device contact with a small-or-large url is
     * loaded straight away on the caller's thread, while a stored photo path is loaded only if the
     * file exists and that load is posted. An unknown key, empty path or missing file leaves the
     * view unchanged, because no placeholder or error image is set.
     */
    public void loadItemImage(final String itemKey,final ImageView imageView){
        if(imageView == null){
            return;
        }
        Contact contact = ContactCache.getInstance().findItem(itemKey);
        if(contact != null){
            // Contacts that are device contacts but have no url fall through to the photoUri
            // branch.
            if(contact.isDeviceContact() && contact.getDeviceContact().getSmallUrlOrLarge() != null){
                // Always NetworkPolicy.OFFLINE, whatever the connectivity.
                Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(contact.getDeviceContact().getSmallUrlOrLarge())
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(imageView);
            }else{
                // The file is read with NetworkPolicy.OFFLINE, so only Picasso's file and cache
                // paths are involved.
                String photoPath = contact.getPhotoUri();
                if(photoPath != null && !photoPath.isEmpty()){
                    final File file = new File(photoPath);
                    if(file.exists()){
                        PrimoApplication.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(file)
                                        .networkPolicy(NetworkPolicy.OFFLINE)
                                        .into(imageView);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Unlike the other loaders, this one calls Picasso directly on the caller's thread instead of
     * posting. A null or empty url returns without clearing whatever the view already shows.
     */
    public void loadUrlImage(final ImageView imageView, final String url){
        if(imageView == null){
            return;
        }
        if(url == null || url.isEmpty()){
            return;
        }
        // Offline the url is still requested, but with NetworkPolicy.OFFLINE.
        if(NetworkUtils.isNetworkConnected()){
            Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                    .into(imageView);
        }else{
            Picasso.with(PrimoApplication.getInstance().getApplicationContext()).load(url)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imageView);
        }
    }

    /**
     * Every message goes to LogManager at Log.DEBUG under TAG.
     */
    private void logMessage(String message){
        LogManager.getInstance().logEntry(Log.DEBUG, -1, TAG, message);
    }
}
