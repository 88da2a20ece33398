/*
 * Stores and restores the login type, user name and user photo in the private SharedPreferences
 * file "user_info". The photo is saved as a Base64 string of a JPEG. A save followed by a read
 * returns the same type and name, and a recompressed copy of the photo.
 */
package com.gardevo.book.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardevo.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class LoginMgr {
    
    public interface LoginType {
        int TYPE_LOGIN_NONE = 0;
        int TYPE_LOGIN_WEIBO = TYPE_LOGIN_NONE + 1;
        int TYPE_LOGIN_QQ = TYPE_LOGIN_NONE + 2;
    }

    public static class BookUserInfo {
        int login_type;
        String user_name;
        Bitmap user_photo;
    }
    
    public static void saveUserInfo(Context ctx, BookUserInfo userInfo) {
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        SharedPreferences perf = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = perf.edit();
        edit.putInt("login_type", userInfo.login_type);
        edit.putString("user_name", userInfo.user_name);
        if (userInfo.user_photo != null) {
            // Quality 50 gives a lossy, smaller JPEG, so each save and read round trip can lower
            // image quality.
            userInfo.user_photo.compress(Bitmap.CompressFormat.JPEG, 50, oStream);
            byte[] buf = Base64.encode(oStream.toByteArray());
            edit.putString("user_photo", new String(buf));

        } else {
            edit.putString("user_photo", null);
        }
        // commit writes synchronously and blocks the calling thread until the write finishes.
        edit.commit();
    }
    
    public static BookUserInfo readUserInfo(Context ctx) {
        SharedPreferences perf = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        BookUserInfo userInfo = new BookUserInfo();
        userInfo.login_type = perf.getInt("login_type", LoginType.TYPE_LOGIN_NONE); // default none login
        userInfo.user_name = perf.getString("user_name", null); 
        
        String img = perf.getString("user_photo", null);
        if (img != null) {
            byte[] buf = Base64.decode(img.getBytes());
            // BitmapFactory.decodeStream returns null when the bytes are not a decodable image, so
            // user_photo can be null even when a string was stored.
            userInfo.user_photo = BitmapFactory.decodeStream(new ByteArrayInputStream(buf));

        } else {
            userInfo.user_photo = null;
        }
        return userInfo;
    }
    
    
}
