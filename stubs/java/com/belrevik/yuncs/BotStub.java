package com.belrevik.yuncs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game bot, the other app that this one remote-controls; the real bot is not
 * rebuilt here. It prints each order that the app broadcasts, answers the "other" pages' requests
 * from qita_N.html, and sends the files of a data folder (system property yuncs.data, by default
 * stubs/data) as the bot sends its data.
 */
public class BotStub extends BroadcastReceiver {
    private final File dir = new File(System.getProperty("yuncs.data", "stubs/data"));

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(frag_army.RECEIVER_ACTION), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String line = "bot got:";
        if (intent.hasExtra("save")) line += " save=" + intent.getStringExtra("save");
        if (intent.hasExtra("exe")) line += " exe=" + intent.getIntExtra("exe", 0) + " arg=" + intent.getStringExtra("arg");
        String cmd = intent.getStringExtra("cmd");
        String args = intent.getStringExtra("args");
        if (cmd != null) line += " cmd=" + cmd + " args=" + args;
        System.out.println(line);
        if (!"qitacmd".equals(cmd)) return;
        String n = args.replace("\"", "");
        try {
            JSONObject answer = new JSONObject();
            answer.put("cmd", Integer.parseInt(n));
            answer.put("arg1", read("qita_" + n + ".html"));
            send(context, "qitajs", encode(answer.toString()));
        } catch (JSONException | IOException | NumberFormatException e) {
            System.out.println("bot: no page for " + args + ": " + e);
        }
    }

    /** Sends cmds.json as it is, and sets, armys, citys and qita encoded. */
    public void sendAll(Context context) throws IOException {
        send(context, "cmds", read("cmds.json"));
        for (String ty : new String[] {"sets", "armys", "citys", "qita"}) {
            send(context, ty, encode(read(ty + ".json")));
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    public static void send(Context context, String ty, String js) {
        Intent it = new Intent(MainActivity.SHOW_ACTION);
        it.putExtra("ty", ty);
        it.putExtra("js", js);
        context.sendBroadcast(it);
    }

    /** The bot's encoding: gzip of the GB2312 bytes, then Base64 without line breaks. */
    public static String encode(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes("gb2312"));
            gzip.close();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
