/*
 * Loads images from URLs or local paths into an ImageView or a Glide Target. loadImage is where
 * the other two loaders end up: it drops empty URLs and http URLs while offline, applies
 * placeholder and error drawables through Glide when given, and otherwise hands off to
 * loadByMimeType, which chooses GIF, WebP or plain loading. Exceptions inside loadImage are
 * swallowed, so a failure just shows nothing. pauseImageRequests and resumeImageRequests pause and
 * resume Glide requests for a context.
 */
package app.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.target.Target;
import com.mt.downloader.utils.AppUtils;

/**
 * 图片加载工具类
 */
public class ImageLoader {
    /**
     * 加载图片到ImageView（带回调）
     * @param context 上下文
     * @param url 图片URL或本地路径
     * @param imageView 目标ImageView
     * @param placeholderRes 占位图资源ID
     * @param errorRes 错误图资源ID
     * @param callback 加载完成回调
     */
    public static void loadImage(Context context, String url, ImageView imageView, int placeholderRes, int errorRes, Target callback) {
        try {
            // 检查URL有效性，网络图片还要检查网络连接
            if (TextUtils.isEmpty(url) || (UrlUtils.isHttpScheme(url) && !AppUtils.getInstance().isNetworkAvailable(context))) {
                return;
            }
            
            // A resource id of 0 means not set. callback is used only when imageView is null or
            // neither resource is set; the branches that set a resource ignore it.
            if (imageView == null) {
                // 无ImageView，仅使用回调
                loadByMimeType(context, url, null, callback);
                return;
            }
            
            // 使用Glide核心API加载图片
            if (placeholderRes != 0 && errorRes != 0) {
                // 同时设置占位图和错误图
                Glide.with(context)
                        .load(url)
                        .placeholder(placeholderRes)
                        .error(errorRes)
                        .into(imageView);
            } else if (placeholderRes != 0) {
                // 只设置占位图
                Glide.with(context)
                        .load(url)
                        .placeholder(placeholderRes)
                        .into(imageView);
            } else if (errorRes != 0) {
                // 只设置错误图
                Glide.with(context)
                        .load(url)
                        .error(errorRes)
                        .into(imageView);
            } else {
                // 都不设置，使用默认加载
                loadByMimeType(context, url, imageView, callback);
            }
        } catch (Exception ignore) {
            // 忽略所有异常，避免图片加载导致崩溃
        }
    }
    
    /**
     * 仅通过回调加载图片
     * @param context 上下文
     * @param url 图片URL或本地路径
     * @param callback 加载完成回调
     */
    public static void loadImageWithCallback(Context context, String url, Target callback) {
        // Passes a null view and zero resources, so the load goes straight to loadByMimeType and
        // into callback.
        loadImage(context, url, null, 0, 0, callback);
    }
    
    /**
     * 简单加载图片到ImageView，无占位图和错误图
     * @param url 图片URL或本地路径
     * @param imageView 目标ImageView
     */
    public static void loadImageIntoView(String url, ImageView imageView) {
        // Does nothing for a null view; with zero resources the load reaches loadByMimeType with a
        // null callback.
        if (imageView != null && imageView.getContext() != null) {
            loadImage(imageView.getContext(), url, imageView, 0, 0, null);
        }
    }
    
    /**
     * 根据媒体类型加载图片，支持特殊格式如GIF和WebP
     * @param context 上下文
     * @param url 图片URL
     * @param imageView 目标ImageView
     * @param callback 加载完成回调（可选）
     */
    public static void loadByMimeType(Context context, String url, ImageView imageView, Target callback) {
        // 检测是否为特殊格式
        boolean isLocalGif = url.toLowerCase().contains(UriUtils.MediaType.IMA_GIF.getExtension());
        
        // The first guess is a substring test on the lowercased URL, so the UriUtils extension
        // anywhere in it, a query string included, sets the flag.
        boolean isLocalWebp = url.toLowerCase().contains(UriUtils.MediaType.IMA_WEBP.getExtension());
        String mimeType = null;
        
        // For non-http paths in category 1 of UriUtils.MediaType the file header is read instead:
        // inJustDecodeBounds yields only the size and mime type without decoding pixels, and a
        // non-empty outMimeType overrides both guesses.
        if (!UrlUtils.isHttpScheme(url) && UriUtils.MediaType.matchesCategory(url, 1)) {

            final BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            BitmapFactory.decodeFile(url,options);
            mimeType=options.outMimeType;


            if(!TextUtils.isEmpty(mimeType)){
                isLocalGif =mimeType.contains(UriUtils.MediaType.IMA_GIF.getExtension().substring(1));//image/gif
                isLocalWebp=mimeType.contains(UriUtils.MediaType.IMA_WEBP.getExtension().substring(1));//image/webp
            }

        }
        RequestBuilder requestBuilder;
        
        // 根据不同格式使用不同的加载策略
        if (isLocalGif) {
            // GIF特殊处理
            requestBuilder = Glide.with(context)
                    .asGif()
                    .load(url);
        } else if (isLocalWebp) {
            // WebP特殊处理
            FitCenter bitmapTransformation = new FitCenter();
            // optionalTransform applies FitCenter only to resource types Glide can transform and
            // skips others instead of failing.
            requestBuilder = Glide.with(context)
                    .load(url)
                    .optionalTransform(bitmapTransformation);
        } else {
            // 普通图片
            requestBuilder = Glide.with(context).load(url);
        }
        
        // 应用到目标ImageView
        if (imageView != null) {
            // The view wins over the callback; with both null the request is built but never
            // started.
            requestBuilder.into(imageView);
        } else if (callback != null) {
            requestBuilder.into(callback);
        }
    }
    
    /**
     * 暂停图片加载请求
     * @param context 上下文
     */
    public static void pauseImageRequests(Context context) {
        // Pauses queued and running requests of that context's RequestManager until
        // resumeImageRequests is called.
        Glide.with(context).pauseRequests();
    }
    
    /**
     * 恢复图片加载请求
     * @param context 上下文
     */
    public static void resumeImageRequests(Context context) {
        Glide.with(context).resumeRequests();
    }
}
