package au.net.jalrimex.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

import java.io.IOException;

/**
 * Class for loading text files from the assets.
 */
public class FileLoadSave {

    private static final Logger log = LoggerFactory.getLogger(FileLoadSave.class);

    private FileLoadSave() {
    };

    /**
     * Reads the specified file into String
     * 
     * @param context
     * @param fileName
     * @return String
     */
    public static String readFile(Context context, String fileName) {

        AssetManager assetManager = context.getAssets();
        String result = "";

        try {
            result = StreamToString.convertStreamToString(assetManager.open(fileName));
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }

        return result;
    }
}
