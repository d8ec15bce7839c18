/*
 * Periodically asks the server how many quotes need attention, using the WebView's session cookie,
 * and posts a single notification when that status changes. The last notified signature is kept in
 * the "returns" preferences, so an unchanged status never notifies twice, while a zero count or a
 * 401 clears it. Skipped runs return success, transient failures retry, and malformed responses
 * return failure.
 */
package net.galbezo.orcamento;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ReturnWorker extends Worker {
    public ReturnWorker(Context c,WorkerParameters p){super(c,p);}
    @Override public ListenableWorker.Result doWork(){
        Context c=getApplicationContext(); SharedPreferences p=c.getSharedPreferences("returns",Context.MODE_PRIVATE);
        try{
            // Missing permission or disabled notifications end as success, so WorkManager does not
            // retry pointlessly.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return Result.success();
            if(!c.getSystemService(NotificationManager.class).areNotificationsEnabled())return Result.success();
            // Lê o cookie de sessão do WebView na thread principal.
            FutureTask<String> cookieTask=new FutureTask<>(()->CookieManager.getInstance().getCookie(TrustedUrl.BASE));
            // The worker thread blocks up to 10 seconds for the main-thread read; a timeout throws
            // and ends as retry.
            new Handler(Looper.getMainLooper()).post(cookieTask); String cookie=cookieTask.get(10,TimeUnit.SECONDS);
            // No cookie means no logged-in session, so there is nothing to check.
            if(cookie==null)return Result.success();
            // Redirects are not followed, so a redirect to a login page lands in the non-200 retry
            // branch.
            HttpURLConnection cn=(HttpURLConnection)new URL(TrustedUrl.BASE+"/app-status.php").openConnection(); cn.setInstanceFollowRedirects(false); cn.setConnectTimeout(15000); cn.setReadTimeout(15000); cn.setRequestProperty("Cookie",cookie);
            try{
                // A 401 clears the stored signature, so the same status notifies again after the
                // next login.
                int code=cn.getResponseCode(); if(code==401){p.edit().clear().apply(); return Result.success();} if(code!=200)return Result.retry();
                if(cn.getContentType()==null||!cn.getContentType().startsWith("application/json"))return Result.failure();
                // Size is checked before each write, so the body never exceeds 16384 bytes; a
                // larger reply returns failure.
                byte[] body; try(InputStream in=cn.getInputStream(); ByteArrayOutputStream buffer=new ByteArrayOutputStream()){byte[] b=new byte[1024];int n;while((n=in.read(b))!=-1){if(buffer.size()+n>16384)return Result.failure();buffer.write(b,0,n);}body=buffer.toByteArray();}
                // A missing or mistyped "due" or "signature" throws JSONException and ends as
                // retry.
                JSONObject j=new JSONObject(new String(body,StandardCharsets.UTF_8)); int due=j.getInt("due"); String sig=j.getString("signature");
                // For example: first run with signature X and due 3 notifies and stores X. The
                // next run with X again posts nothing. A run with due 0 clears X and removes the
                // notification, so a later X notifies again.
                if(due<0||due>1000000||!sig.matches("[a-f0-9]{64}"))return Result.failure(); if(due==0){p.edit().clear().apply();c.getSystemService(NotificationManager.class).cancel(1); return Result.success();} if(sig.equals(p.getString("signature","")))return Result.success();
                PendingIntent open=PendingIntent.getActivity(c,0,new Intent(c,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder b=new Notification.Builder(c,"returns");
                // Private visibility hides the text on a secure lock screen; auto-cancel dismisses
                // it on tap.
                b.setSmallIcon(R.drawable.ic_notification).setContentTitle("Seus orçamentos precisam de atenção").setContentText(due+" orçamento(s) para enviar ou acompanhar. Toque para abrir.").setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true);
                // Fixed id 1 makes a new notification replace the old one and is the id the due==0
                // branch cancels.
                c.getSystemService(NotificationManager.class).notify(1,b.build());
                // The signature is stored only after the notify call succeeds.
                p.edit().putString("signature",sig).apply(); return Result.success();
            } finally {cn.disconnect();}
        }catch(Exception e){return Result.retry();}
    }
}
