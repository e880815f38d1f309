/*
 * Resolves the folder used for film media and deletes a film's local files. getMediaFolderPath
 * delegates to getPath, which creates the directory if needed before returning it.
 */
package de.obvovex.persist;

import android.content.Context;
import android.os.Environment;

import de.obvovex.model.Film;
import de.obvovex.utils.Utils;

import java.io.File;

public class FSHelper {

    /**
     * Read once, when the class is first loaded.
     */
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();


    public static String getMediaFolderPath(Context ctx) {

       return getPath(ctx);

    }


    private static String getPath(Context ctx){
        String path;
        // Fixed at false, so the internal files directory is always chosen.
        Boolean isSDPresent = false;

        if( isSDPresent )
        {
            path = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        else
        {
            path = ctx.getFilesDir().getAbsolutePath();
        }

        Utils.createDirIfNotExist(path);

        return path;
    }


    /**
     * Removes the media, fingerprint and subtitle files. The boolean results of File.delete are
     * not checked, so a missing file is passed over silently.
     */
    public static void deleteFilm(Context c, Film f) {
        File file;
        file = new File(f.getLocalMediaPath());
        file.delete();
        file = new File(f.getLocalFingerPath());
        file.delete();
        file = new File(f.getLocalSubtitlesPath());
        file.delete();
    }
}
