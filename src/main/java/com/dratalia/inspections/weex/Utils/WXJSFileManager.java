/*
 * Tracks, for each page name, the newest known Weex JS bundle and its path, parsed from file names
 * of the form XC_<name>_<digits>.js. init reads the update-check base address from default
 * preferences. It then builds the index from the jsFile assets folder and from the jsFile folder
 * under the app's files directory, keeping the higher version when both hold a page.
 * fetchAllUpdate asks the server about every page found in assets, then downloads each newer
 * bundle into the files folder and merges it into the index. getFilePathWithPage reads the index,
 * which is created in init, so init has to run first.
 */
package com.dratalia.inspections.weex.Utils;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dratalia.inspections.Utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXJSFileManager {

    private static final String KDicKeyVersion = "version";
    private static final String KDicKeyFilePath = "filePath";

    private static WXJSFileManager instance = null;
    /**
     * Maps a page name to a map holding the "version" digits and "filePath" of the newest bundle
     * seen.
     */
    private HashMap<String, HashMap<String, String>> jsFileDictionary;

    /**
     * Base address of the update check; fileCheckUpdate appends the page name to it.
     */
    private static String Weex_JSFile_check_url = "https://api.jsupdate.example/v1/jsFiles/";

    private WXJSFileManager() {

    }

    public static WXJSFileManager getInstance() {
        if (instance == null) {
            synchronized (WXJSFileManager.class) {
                if (instance == null) {
                    instance = new WXJSFileManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // The check address can be set in the default preferences, e.g. to a test server.
        Weex_JSFile_check_url = PreferenceManager.getDefaultSharedPreferences(context).getString("Weex_JSFile_check_url", Weex_JSFile_check_url);
        instance.initLocalFileMap(context);
    }

    /**
     * 初始化本地文件缓存记录索引信息
     */
    private void initLocalFileMap(Context context) {
        // An existing index is kept, so calling init again merges into it.
        if (jsFileDictionary == null) {
            jsFileDictionary = new HashMap<>();
        }
        try {
            String[] assetsFile = context.getAssets().list("jsFile");
            // Asset entries are stored with the "assets/jsFile/" prefix rather than a path under
            // the files directory.
            HashMap<String, HashMap<String, String>> assetFile = searchJSFileInList(assetsFile, "assets/jsFile/");
            File file = new File(context.getFilesDir().getPath() + "/jsFile");
            // list() returns null when the folder does not exist yet, and searchJSFileInList
            // treats null as an empty list.
            String[] documentPath = file.list();
            // Older duplicates are deleted from disk only for this downloaded folder, because
            // canDeletePre is true here.
            HashMap<String, HashMap<String, String>> documentFile = searchJSFileInList(documentPath, context.getFilesDir().getPath() + "/jsFile/", true);
            Log.d("JSFile", documentFile.toString());
            Log.d("JSFile assets", assetFile.toString());
            addJSFileInfoWithMap(assetFile);
            // Assets are merged first. A downloaded bundle replaces an asset entry only with a
            // strictly higher version, so on a tie the asset entry stays.
            addJSFileInfoWithMap(documentFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 决定存放最新版本的js文件信息
     */
    private void addJSFileInfoWithMap(HashMap<String, HashMap<String, String>> map) {
        for (String fileName : map.keySet()) {
            if (!jsFileDictionary.containsKey(fileName)) {
                jsFileDictionary.put(fileName, map.get(fileName));
            } else {
                // Versions compare as numbers. An existing 1002 is replaced by an incoming 1005,
                // while an incoming 1002 against an existing 1002 keeps the existing entry.
                Long preVersion = Long.parseLong(jsFileDictionary.get(fileName).get(KDicKeyVersion));
                HashMap<String, String> curMap = map.get(fileName);
                Long curVersion = Long.parseLong(curMap.get(KDicKeyVersion));
                if (curVersion > preVersion) {
                    jsFileDictionary.put(fileName, curMap);
                }
            }
        }
    }

    private HashMap<String, HashMap<String, String>> searchJSFileInList(String[] fileList, String prefix) {
        return searchJSFileInList(fileList, prefix, false);
    }

    /**
     * 检索文件列表
     *
     * @return 返回较新的文件信息
     */
    private HashMap<String, HashMap<String, String>> searchJSFileInList(String[] fileList, String prefix, boolean canDeletePre) {
        // Example: "XC_home_1002.js" gives name "home" and version "1002". The lazy name group
        // lets "XC_my_page_5.js" give name "my_page" and version "5". Names that don't match are
        // ignored.
        Pattern regex = Pattern.compile("^.*?\\/?XC_(.*?)_(\\d*)\\.js$");
        HashMap<String, HashMap<String, String>> result = new HashMap<>();
        if (fileList != null) {
            for (String subPath : fileList) {
                Matcher matcher = regex.matcher(subPath);
                if (matcher.find() && matcher.groupCount() == 2) {
                    String filePath = prefix + subPath;
                    String fileName = matcher.group(1);
                    String fileVersion = matcher.group(2);
                    HashMap<String, String> fileInfo = new HashMap<>();
                    fileInfo.put(KDicKeyVersion, fileVersion);
                    fileInfo.put(KDicKeyFilePath, filePath);
                    // Within one list, a lower version than the one already kept is deleted at its
                    // own path. An equal or higher version takes over, and the previous file is
                    // deleted only when canDeletePre is set. Example: "XC_home_5.js" followed by
                    // "XC_home_3.js" deletes the version 3 file.
                    if (result.keySet().contains(fileName)) {
                        HashMap<String, String> preInfo = result.get(fileName);
                        if (Long.parseLong(fileVersion) < Long.parseLong(preInfo.get(KDicKeyVersion))) {
                            deleteFile(filePath);
                        } else {
                            if (canDeletePre) {
                                deleteFile(preInfo.get(KDicKeyFilePath));
                            }
                            result.put(fileName, fileInfo);
                        }
                    } else {
                        result.put(fileName, fileInfo);
                    }
                }
            }
        }
        return result;
    }

    public String getFilePathWithPage(String name) {
        String result = null;
        if (jsFileDictionary.keySet().contains(name)) {
            HashMap<String, String> map = jsFileDictionary.get(name);
            result = "file://" + map.get(KDicKeyFilePath);
        }
        return result;
    }

    public void downLoadJSFile(String url, Context context) {
        if (context != null) {
            // Downloads go into the same folder that initLocalFileMap scans.
            String dir = context.getFilesDir().getAbsolutePath() + "/jsFile";
            // Example: "a/b/XC_home_7.js" is saved as "XC_home_7.js"; a path without a slash is
            // used whole.
            String fileName = getFileName(url);
            makeDir(dir);
            HttpUtils.downFile(url, dir + "/" + fileName, new HttpUtils.HttpUtilCallback() {
                @Override
                public void callback(Boolean success) {
                    if(success){
                        String[] file = {fileName};
                        // Only the downloaded name is rescanned, without deleting anything; an
                        // older bundle left in the folder is removed by the next init. A name that
                        // doesn't fit the XC_ pattern is saved but never indexed.
                        HashMap<String, HashMap<String, String>> documentFile = searchJSFileInList(file,dir+"/");
                        addJSFileInfoWithMap(documentFile);
                    }
                }
            });
        }
    }

    private void makeDir(String dir) {
        try {
            File downloadFile = new File(dir);
            boolean mkdir = downloadFile.mkdir();
            if (!mkdir) {
                downloadFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 提供发布最新版本的js文件的接口，用来检查版本更新
     */
    public void fileCheckUpdate(String name, WXJSFileCallBack callback) {
        // A newer bundle is reported only when the response is HTTP 200 with JSON whose "code" is
        // 0 and whose "jsFile" object holds "timeStamp" and "url". Any other status or code never
        // calls the callback.
        String url = Weex_JSFile_check_url + name;
        HttpUtils.doGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.httpResult(false, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    int httpCode = response.code();
                    String body = response.body().string();
                    if (httpCode == 200) {
                        JSONObject jsonObject = new JSONObject(body);
                        if (jsonObject.getInt("code") == 0) {
                            JSONObject data = jsonObject.getJSONObject("jsFile");
                            Long timeStamp = data.getLong("timeStamp");
                            HashMap<String, String> documentFileInfo = jsFileDictionary.get(name);
                            if (callback != null) {
                                if (documentFileInfo != null) {
                                    // The local version digits are compared with the server
                                    // timeStamp. A local 1002 against 1005 reports true with the
                                    // new url, while 1005 against 1005 reports false.
                                    if (Long.parseLong(documentFileInfo.get(KDicKeyVersion)) < timeStamp) {
                                        String url = data.getString("url");
                                        callback.httpResult(true, url);
                                    } else {
                                        callback.httpResult(false, null);
                                    }
                                } else {
                                    // A page with no local entry always reports the server url.
                                    String url = data.getString("url");
                                    callback.httpResult(true, url);
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing field reports false.
                    if (callback != null) {
                        callback.httpResult(false, null);
                    }
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * fetch update for all Page
     */
    public void fetchAllUpdate(final Application context) {
        // The list stays empty if reading the assets fails, and then no checks are sent.
        String[] assetsFile = {};
        try {
            assetsFile = context.getAssets().list("jsFile");
        } catch (IOException e) {
            e.printStackTrace();
        }
        HashMap<String, HashMap<String, String>> assetFile = searchJSFileInList(assetsFile, "assets/jsFile/");
        // Only pages bundled in assets are checked; a page known only from downloads gets no
        // update check.
        for (String fileName : assetFile.keySet()) {
            Log.d("update : ", fileName + " info: " + assetFile.get(fileName).toString());
            fileCheckUpdate(fileName, new WXJSFileCallBack() {
                @Override
                public void httpResult(boolean success, String url) {
                    if (success) {
                        downLoadJSFile(url, context);
                    }
                }
            });
        }

    }

    /**
     * Only regular files are deleted. The result is true when nothing exists at the path
     * afterwards.
     */
    private boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isFile()) {
            file.delete();
        }
        return !file.exists();
    }

    private String getFileName(String path) {
        int start = path.lastIndexOf("/");
        return path.substring(start + 1);
    }


    /**
     * When success is true, a newer bundle is at url; when it is false, url is null.
     */
    public interface WXJSFileCallBack {
        void httpResult(boolean success, String url);
    }

}
