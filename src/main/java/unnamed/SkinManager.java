/*
 * Keeps the app's single active skin and switches between the bundled default and external skin
 * packages. init restores the saved choice from SkinConfig. loadSkin builds Resources from a
 * package file on a background task, then saves the choice and notifies observers, and
 * restoreDefault goes back to the app's own resources. Observers are added and their ViewSkin
 * lists registered in separate calls, and getSkinWrapper hands out a ResourceManager bound to the
 * current skin. init must run before loading or restoring, because both use the stored context.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SkinManager {
    private static final String TAG = "SkinManager";

    private static final String DEFAULT_SKIN = "normal";
    /**
     * This is read when the class is initialized, so the global application context must already
     * exist by then.
     */
    private static final String PACKAGE_NAME = LeshangxueApplication.getGlobalContext().getPackageName();

    private static final int DEFAULT_LEVEL = 0;
    /**
     * init forces the default skin once whenever the stored level is below this value, and then
     * stores this value.
     */
    private static final int CURRENT_SKIN_LEVEL = 4;


    private Context context;

    private ResourceManager skinWrapper;

    private Skin currentSkin;


    /**
     * Starts unloaded with cleanup pending, so cleanOldSkins does its work at most once for this
     * instance.
     */
    private SkinManager() {
        loaded = new AtomicBoolean(false);
        needsCleanup = new AtomicBoolean(true);
    }

    /**
     * holder
     */
    static class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance call, and class initialization
         * creates the instance lazily and only once.
         */
        static SkinManager INSTANCE = new SkinManager();
    }

    /**
     *
     * @return SkinManager实例
     */
    public static SkinManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 初始化SkinManager，从sp中读取数据并尝试加载皮肤
     * @param ctx  上下文
     */
    public void init(Context ctx) {
        // Only the application context is kept, so the singleton holds no Activity.
        context = ctx.getApplicationContext();

        int skinVersion = SkinConfig.getSkinVersion();
        String skinName = SkinConfig.getSkinName();
        String packagePath;
        String packageName;

        // A saved name of "normal" with a negative version means nothing usable is saved; the
        // empty package name then makes allSet false below.
        if (TextUtils.equals(skinName, DEFAULT_SKIN) && skinVersion < 0) {
            packagePath = SkinConfig.buildSkinPath("localhost", DEFAULT_SKIN);
            packageName = "";
            skinName = DEFAULT_SKIN;
            skinVersion = DEFAULT_LEVEL;
        } else {
            packagePath = SkinConfig.getSkinPackagePath();
            packageName = SkinConfig.getSkinPackageName();
        }

        // The bundled default skin is copied out of the assets when it is missing or empty, whatever
        // skin is chosen.
        extractSkinAsset(SkinConfig.buildSkinPath("localhost", DEFAULT_SKIN));
        // The value defaults to 1 when it was never stored, so a first launch is below
        // CURRENT_SKIN_LEVEL and resets to the default skin.
        final int coreSkinLevel = AppPreferences.getInstance().getInt("SP_FIRST_SKIN_UPDATE_SKIN_LEVEL", 1);

        if (coreSkinLevel < CURRENT_SKIN_LEVEL) {
            AppPreferences.getInstance().putInt("SP_FIRST_SKIN_UPDATE_SKIN_LEVEL", CURRENT_SKIN_LEVEL).applyChanges();
            packagePath = SkinConfig.buildSkinPath("localhost", DEFAULT_SKIN);
            packageName = "";
            skinName = DEFAULT_SKIN;
            skinVersion = DEFAULT_LEVEL;
        }

        // An empty path, an empty package name or the default name makes allSet false, and the
        // app's own resources are then used without loading a package.
        boolean allSet = (!TextUtils.isEmpty(packagePath)) && (!TextUtils.isEmpty(packageName)) && !TextUtils.equals(
                skinName, DEFAULT_SKIN);

        if (allSet) {
            // If the load fails, restoreDefault also clears the saved skin prefs, so the next
            // start does not retry the same package.
            loadSkin(new Skin(skinName, packageName, new File(packagePath), skinVersion), new SkinLoadCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess() {
                    loaded.set(true);
                }

                @Override
                public void onFail() {
                    loaded.set(false);

                    SkinManager.getInstance().restoreDefault(null);
                }
            });
        } else {
            loaded.set(false);

            // Unlike restoreDefault, this branch neither rewrites prefs nor notifies observers,
            // and getSkinWrapper builds the wrapper later on demand.
            Skin defaultSkin =  new Skin(DEFAULT_SKIN, PACKAGE_NAME, null, 0);
            Resources res = context.getResources();
            defaultSkin.setResources(res);

            currentSkin = defaultSkin;
        }
    }


    /**
     * 换肤观察者列表
     */
    private List<SkinChangeListener> observers = new ArrayList<SkinChangeListener>();
    /**
     * 观察者皮肤属性
     */
    private Map<SkinChangeListener, List<ViewSkin>> viewSkinMap = new HashMap<SkinChangeListener, List<ViewSkin>>();

    /**
     * 保存观察者换肤属性
     * @param listener 皮肤观察者
     * @param views 换肤属性
     */
    public void registerViews(SkinChangeListener listener, List<ViewSkin> views) {
        // Replaces any earlier list for the same listener, as matched by the listener's equals and
        // hashCode.
        viewSkinMap.put(listener, views);
    }

    /**
     * 添加观察者
     * @param listener 皮肤观察者
     */
    public void addObserver(SkinChangeListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice.
        observers.add(listener);
    }

    /**
     * 获取观察者换肤属性
     * @param listener 皮肤观察者
     */
    public List<ViewSkin> getViews(SkinChangeListener listener) {
        return viewSkinMap.get(listener);
    }

    /**
     * 移除观察者
     */
    public void removeObserver(SkinChangeListener listener) {
        observers.remove(listener);
        viewSkinMap.remove(listener);
    }

    public void notifySkinChanged() {
        // onSkinChanged must not add or remove observers, because this loop walks the live
        // ArrayList and that would throw ConcurrentModificationException.
        for (SkinChangeListener observer : observers) {
            observer.onSkinChanged();
        }
    }

    /**
     * 自己设置View换肤属性时，需要刷新View换肤属性用该方法
     * @param listener
     */
    public void refreshViews(SkinChangeListener listener) {
        // Nothing happens for a listener with no registered views.
        List<ViewSkin> views = getViews(listener);
        if (views != null) {
            for(ViewSkin wrapper : views) {
                wrapper.applyAll();
            }

        }
    }

    public Skin getCurrentSkin() {
        return currentSkin;
    }


    /**
     * 获取当前资源管理器
     * @return 资源管理器
     */
    @Nullable
    public ResourceManager getSkinWrapper() {

        // The cached wrapper is reused only while its host is this same Skin object, compared by
        // identity, so any new current skin gets a new wrapper.
        if (skinWrapper != null && skinWrapper.getHost() == currentSkin) {
            return skinWrapper;
        }

        // Returns null before init, and also during a load: loadSkin sets currentSkin before its
        // Resources exist, so the cached wrapper's host no longer matches.
        if (currentSkin == null || currentSkin.getResources() == null) {
            return null;
        }
        skinWrapper = new ResourceManager(currentSkin);
        return skinWrapper;
    }

    private AtomicBoolean loaded = null;

    /**
     * @return true 皮肤已加载
     */
    public boolean isLoaded() {
        return loaded.get();
    }

    // 皮肤清理标记
    private AtomicBoolean needsCleanup = null;

    /**
     * 加载皮肤
     * @param skin 皮肤对象
     * @param callback 加载完成回调
     */
    public void loadSkin(Skin skin, final SkinLoadCallback callback) {

        // A skin is loadable only with a non-empty package name and an existing file; otherwise
        // onFail runs at once and the current skin stays as it is.
        boolean valid = skin != null &&
                !TextUtils.isEmpty(skin.getPackageName()) &&
                skin.getFile() != null && skin.getFile().exists();

        if (!valid) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        // Resetting first clears the prefs and notifies observers before the new skin loads, so
        // the default stays active if the load fails.
        restoreDefault(null);

        // applyResources works on currentSkin as it is when the task finishes, not on the skin
        // passed in here.
        currentSkin = skin;
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // The only parameter is the package file's absolute path, passed to execute below;
                // this runs on a worker thread, and the other callbacks run on the main thread.
                return loadResources((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyResources((Resources) result);
            }

            @Override
            protected void onPreExecute() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            protected Resources loadResources(String... params) {
                String skinPath = params[0];

                Resources resources = null;
                try {
                    AssetManager manager = createAssetManager(skinPath);
                    Resources superRes = context.getResources();
                    // The new Resources reuse the app's display metrics and configuration, so
                    // density and locale qualifiers resolve the same way they do for the app.
                    resources = new Resources(manager, superRes.getDisplayMetrics(), superRes.getConfiguration());
                } catch (Exception e) {
                    // Any failure is logged and gives null, which applyResources treats as a
                    // failed load.
                    AppLog.logVerbose(TAG, e.toString());
                }
                return resources;
            }

            protected void applyResources(Resources resources) {

                if (resources != null) {
                    // The resources are attached and the wrapper rebuilt before saving and
                    // notifying, so the callback and observers already see the new skin through
                    // getSkinWrapper.
                    currentSkin.setResources(resources);
                    skinWrapper = new ResourceManager(currentSkin);

                    // 保存皮肤
                    saveSkin(currentSkin);

                    loaded.set(true);

                    if (callback != null) {
                        callback.onSuccess();
                    }

                    notifySkinChanged();

                } else {

                    loaded.set(false);

                    // Observers are notified a second time here, now with the default skin.
                    restoreDefault(null);

                    if (callback != null) {
                        callback.onFail();
                    }
                }
            }

        }.execute(new String[]{skin.getFile().getAbsolutePath()});
    }

    /**
     * 皮肤加载回调
     */
    public interface SkinLoadCallback {
        void onStart();

        void onSuccess();

        void onFail();
    }


    /**
     * 恢复默认皮肤
     * @param callback 皮肤加载回调
     */
    public void restoreDefault(SkinLoadCallback callback) {
        // The switch is synchronous and cannot fail, so onStart and onSuccess just bracket it;
        // context must already be set by init.
        if (callback != null) {
            callback.onStart();
        }

        currentSkin = new Skin(DEFAULT_SKIN, PACKAGE_NAME, null, 0);
        currentSkin.setResources(context.getResources());
        skinWrapper = new ResourceManager(currentSkin);
        clearSkinPrefs();
        notifySkinChanged();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * 保存当前皮肤设置
     * @param packagePath  皮肤包路径
     * @param packageName 皮肤包名
     * @param skinName 皮肤名称
     */
    public void saveSkinPrefs(String packagePath, String packageName, String skinName) {
        // Unlike saveSkin, this does not store a version.
        SkinConfig.setSkinPackagePath(packagePath);
        SkinConfig.setSkinPackageName(packageName);
        SkinConfig.setSkinName(skinName);
    }

    public void saveSkin(Skin skin) {
        if (skin == null) {
            AppLog.logVerbose(TAG, "save Skin Info, skin is null.");
        } else {
            SkinConfig.setSkinPackageFile(skin.getFile());
            SkinConfig.setSkinPackageName(skin.getPackageName());
            SkinConfig.setSkinName(skin.getName());
            SkinConfig.setSkinVersion(skin.getVersion());
        }
    }

    /**
     * 根据界面元素寻找换肤属性
     * @param observer 皮肤观察者
     * @param view 界面元素
     * @return 换肤属性
     */
    @Nullable
    public ViewSkin findViewSkin(SkinChangeListener observer, View view) {
        if (observer == null || view == null) {
            return null;
        }

        // Matches by identity and returns the first ViewSkin that wraps this exact View instance,
        // or null when the listener has no views or none matches.
        List<ViewSkin> viewSkins = SkinManager.getInstance().getViews(observer);
        if (viewSkins == null) {
            return null;
        }
        for (ViewSkin viewSkin : viewSkins) {
            if (viewSkin.getView() == view) {
                return viewSkin;
            }
        }
        return null;
    }


    @MarkerAnnotation
    public void cleanOldSkins(List<SkinInfo> latestList) {
        // The flag is cleared only after a pass over a non-empty list, so a null or empty list
        // leaves cleanup pending for a later call.
        if (latestList == null || latestList.isEmpty() || !needsCleanup.get()) {
            return;
        }
        // 遍历
        for (SkinInfo skinInfo : latestList) {
            List<File> skinFiles = SkinConfig.findSkinFiles(skinInfo.getName());

            if (skinFiles == null || skinFiles.isEmpty()) {
                continue;
            }

            for (File skinFile : skinFiles) {
                // A file is kept if its name is the FileHasher.md5 of the listed download URL plus
                // "_" plus the skin name, the fixed name built from one built-in URL, or the
                // current skin's file name. For a skin named "blue" with URL u, every other match
                // is deleted; only md5(u)+"_blue" and those two exceptions remain.
                boolean toDelete = !TextUtils.equals(skinFile.getName(), FileHasher.md5(skinInfo.getDownloadUrl()) + "_" + skinInfo.getName())
                        && !TextUtils.equals(skinFile.getName(), FileHasher.md5("http://download.skinhost.example/apk_downloads/appskins/kaixue_v1.apk") + "_kaixue")
                        && !TextUtils.equals(skinFile.getName(), getCurrentSkin() != null && getCurrentSkin().getFile() != null ? getCurrentSkin().getFile().getName() : "");
                if (toDelete) {
                    skinFile.delete();
                }
            }
        }
        needsCleanup.set(false);
    }

    /**
     * 清除存储的皮肤
     */
    private void clearSkinPrefs() {
        // The version becomes 0, not negative, so on the next start init skips its first branch;
        // it still uses the default because the saved name is "normal".
        SkinConfig.clearSkinPackagePath();
        SkinConfig.setSkinPackageName(PACKAGE_NAME);
        SkinConfig.setSkinName(DEFAULT_SKIN);
        SkinConfig.setSkinVersion(0);
    }

    /**
     * Uses reflection because the AssetManager constructor and addAssetPath are not public API,
     * and adds skinPath to a new manager. The NullPointerException for an empty path is caught in
     * loadResources.
     */
    private AssetManager createAssetManager(String skinPath) throws Exception {
        if (TextUtils.isEmpty(skinPath)) {
            throw new NullPointerException("skinPath is null!");
        }
        AssetManager manager = AssetManager.class.newInstance();
        Method method = manager.getClass().getMethod("addAssetPath", String.class);
        method.invoke(manager, skinPath);
        return manager;
    }

    /**
     * Returns true when the file already has content or the bundled asset was copied, and false
     * for an empty path or a failed copy.
     */
    private boolean extractSkinAsset(final String skinFilePath) {
        boolean extracted = true;
        if (TextUtils.isEmpty(skinFilePath)) {
            return false;
        }
        File skinFile = new File(skinFilePath);
        InputStream in = null;
        FileOutputStream out = null;
        File targetFile;
        try {
            // An existing non-empty file counts as already extracted. A missing or empty one is
            // written again.
            if (skinFile.exists() && skinFile.length() > 0) {
                return true;
            }
            // The asset is written to a sibling "_dld" file and renamed afterwards, so the real
            // path never holds a partly written file.
            targetFile = new File(skinFilePath + "_dld");
            in = LeshangxueApplication.getGlobalContext().getResources().getAssets().open("9ede60c4b500627e3e4eee8c6f0c48f8");
            out = new FileOutputStream(targetFile);

            byte[] buf = new byte[2048];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            extracted = false;
            targetFile = null;
        } finally {
            // Both streams are closed before the rename below, so the copy is complete on disk
            // when it takes the real name.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (extracted && targetFile != null) {
            try {
                targetFile.renameTo(skinFile);
            } catch (Exception e) {
                e.printStackTrace();
                extracted = false;
            }
        }
        return extracted;
    }
}
