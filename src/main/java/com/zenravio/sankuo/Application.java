/*
 * Connects the Android activity lifecycle and a script engine's native calls to a Platform object
 * and a game manager. initMoudle clears the base resource directory when a stored marker is not 4,
 * sets config values and then creates the Platform. Each lifecycle callback forwards a named
 * action to the Platform once it exists. invokeFunction answers engine calls by switching on the
 * hash of the function name, and converts string lists between Variant arrays and Object arrays.
 * Actions passed to putAction wait in a locked queue and run in order at the start of each frame,
 * where they update ColorTable settings, restart the game or exit it.
 */
package com.zenravio.sankuo;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaManager;
import adapter.AdaResource;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenravio.sdk.utils.DeviceInfo;

import common.LinkedDeque;
import common.ObjectList;

import engine.ColorTable;
import engine.DeviceControl;

import engine.detail.Variant;

import extend.DataStore;

import game.ScreenshotStage;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplication implements Actionable
{

    private Platform platform;
    /**
     * Both putAction and beforeFrameProcess lock on this queue, so any new access to it must hold
     * the same lock.
     */
    private LinkedDeque actionQueue = new LinkedDeque();
    /**
     * This field is static, so every instance shares it; invokeFunction reports it and
     * onInitFinished sets it to 2.
     */
    public static int gameState;
    private ScreenshotStage gameManager;

    @Override
    public AdaManager getAdaManager(AdaContext context)
    {
        // The manager is kept so that handleAction can later close its socket, reload config or
        // exit, which means this method must run before a RestartGame or ExitGame action arrives.
        gameManager = new ScreenshotStage(this, context);
        return gameManager;
    }

    @Override
    public void initMoudle()
    {
        // The marker is read from its own data selection. When it is absent or not 4, the base
        // directory is cleared once and 4 is persisted, so later launches skip the clear.
        DataStore.selectData("clearversion");
        DataStore.load();
        Variant value =DataStore.getValue("version");
        if(value == null || value.getNumber()!=4){
            AdaResource.clearBaseDirectory();
            DataStore.putValue("version", new Variant(4));
            DataStore.persist();
        }
        ColorTable.setInt("OS", 1);
        DeviceControl.init(this);
        // Until this line runs, platform is null, which is why each lifecycle callback checks it
        // before forwarding.
        platform = new Platform(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (platform != null)
        {
            platform.doAction("Result", new Object[]{requestCode, resultCode, intent});
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (platform != null)
        {
            platform.doAction("Intent", new Object[]{intent});
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (platform != null)
        {
            platform.doAction("Pause", null);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (platform != null)
        {
            platform.doAction("Resume", null);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (platform != null)
        {
            platform.doAction("Start", null);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (platform != null)
        {
            platform.doAction("Stop", null);
        }
    }

    @Override
    public void onDestroy()
    {
        // Destroy and Restart are forwarded before the superclass call, while the other callbacks
        // call super first.
        if (platform != null)
        {
            platform.doAction("Destroy", null);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        if (platform != null)
        {
            platform.doAction("Restart", null);
        }
        super.onRestart();
    }

    @Override
    protected void exitConfirm()
    {
        // When this flag is set, exiting is left to the platform's Exit action and the default
        // confirmation is skipped.
        if (ColorTable.getBoolean("AppWillCheckExit"))
        {
            platform.doAction("Exit", null);
            return;
        }
        super.exitConfirm();
    }

    @Override
    public boolean invokeFunction(String name, Object input, Object output)
    {
        Variant[] args = (Variant[]) input;
        Variant returnValue = (Variant) output;

        // Each case is the hashCode of a function name. An unmatched name returns false, so the
        // caller can tell the call was not handled.
        switch (name.hashCode())
        {
            case 1482933689:
                returnValue.setNumber(gameState);
                return true;
            case 1959477130:
                // A null ID or any exception yields an empty string, so the caller always gets a
                // string back.
                try
                {
                    String androidId = DeviceInfo.getAndroidId(this);
                    returnValue.setString(androidId == null ? "" : androidId);
                }
                catch (Exception e)
                {
                    returnValue.setString("");
                }
                return true;
            case -542156326:
                returnValue.copyFrom(packArgs(platform.getResult()));
                return true;
            case -1626702538:
                returnValue.setNumber(platform.getState());
                return true;
            case -65120089:
                // args[0] is the action name and args[1] its argument list. unpackArgs gives null
                // when args[1] is not type 5.
                platform.doAction(args[0].getString(), unpackArgs(args[1]));
                return true;
            case 2054217684:
                // Four arguments are read in the order number, string, boolean, string; with
                // fewer, indexing throws ArrayIndexOutOfBoundsException.
                onInitFinished(args[0].getNumber(), args[1].getString(), args[2].isBooleanTrue(), args[3].getString());
                return true;
            case -2031559549:
                returnValue.setNumber(getNetworkType());
                return true;
            case -1416707117:
                returnValue.setNumber(4);
                return true;
        }
        return false;
    }

    @Override
    public void beforeFrameProcess()
    {
        // The lock is held while every queued action runs, so a putAction call from another thread
        // waits until the queue is empty.
        synchronized (actionQueue)
        {
            while (actionQueue.size() > 0)
            {
                handleAction((Object[]) actionQueue.removeFirst());
            }
        }
    }

    @Override
    public void putAction(Object[] action)
    {
        synchronized (actionQueue)
        {
            // New actions go to the back and beforeFrameProcess takes from the front, so actions
            // queued within one frame run in the order they were put.
            actionQueue.addLast(action);
        }
    }

    public void handleAction(Object[] action)
    {
        String command = (String) action[0];

        if (command.equals("InitializeConfig"))
        {
            // After the command, entries come in triples of name, type and value. For example, a
            // 7-element action gives triples at i=1 and i=4. Unknown type names are skipped, and a
            // non-numeric Number value makes parseInt throw.
            for (int i = 1; i < action.length; i += 3)
            {
                String configName = (String) action[i + 0];
                String dataType = (String) action[i + 1];
                String configValue = (String) action[i + 2];
                if (dataType.equals("Boolean"))
                {
                    ColorTable.setBoolean(configName, Boolean.parseBoolean(configValue));
                }
                else if (dataType.equals("Number"))
                {
                    ColorTable.setInt(configName, Integer.parseInt(configValue));
                }
                else if (dataType.equals("String"))
                {
                    ColorTable.setString(configName, configValue);
                }
            }
        }
        else if (command.equals("RestartGame"))
        {
            // The old socket is closed and cleared before loadConfig, so the reload does not reuse
            // that connection.
            if(gameManager.socket!=null){
                gameManager.socket.close();
                gameManager.socket=null;
            }
            gameManager.loadConfig();
        }
        else if (command.equals("ExitGame"))
        {
            gameManager.exit();
        }
    }

    private Object[] unpackArgs(Variant arguments)
    {
        // Only type 5 is read as an array; any other type returns null, not an empty array.
        if (arguments.getType() != 5)
        {
            return null;
        }

        ObjectList elements = arguments.getArray();
        Object[] objectArguments = new Object[elements.size()];
        for (int i = 0; i < elements.size(); i++)
        {
            // Each element becomes its toString text, so the platform receives only strings.
            objectArguments[i] = ((Variant) elements.get(i)).toString();
        }
        return objectArguments;
    }

    private Variant packArgs(Object[] arguments)
    {
        ObjectList variantArguments = new ObjectList();
        for (int i = 0; i < arguments.length; i++)
        {
            // Each result element is cast to String, so a non-string entry throws
            // ClassCastException.
            variantArguments.add(new Variant((String) arguments[i]));
        }
        return new Variant(variantArguments);
    }

    // 将 gameState 设为 2，参数未使用
    protected void onInitFinished(int gameState, String ip, boolean netAvailable, String version)
    {
        this.gameState = 2;
    }

    // 0：无网络或其他类型，1：移动网络，2：WIFI
    public int getNetworkType()
    {
        int networkType = 0;
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        // Type names are compared ignoring case, so "wifi" and "WIFI" both give 2.
        if (activeNetInfo != null && activeNetInfo.isConnected())
        {
            String netTypeName = activeNetInfo.getTypeName();
            if (netTypeName.equalsIgnoreCase("MOBILE"))
            {
                networkType = 1;
            }
            if (netTypeName.equalsIgnoreCase("WIFI"))
            {
                networkType = 2;
            }
        }
        else
        {
            networkType = 0;
        }
        return networkType;
    }

}
