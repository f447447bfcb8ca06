/*
 * Sends a fixed text by SMS to the given number on a new background thread, so the caller returns
 * at once and failures are only printed.
 */
package com.quamenia.utils;

import android.telephony.SmsManager;

import java.util.List;

/**
 * @Description 发短信工具类
 */
public class MessageUtils {

    public static void sendMessage(final String number) {

        new Thread() {

            public void run() {

                try {
                    String content = "用户正在示例应用上查询您商铺的商品，欢迎下载使用http://www.shop-app.example/download/app.apk";
                    SmsManager smsManager = SmsManager.getDefault();
                    // Text over 70 characters, the single-message limit for Unicode SMS, is split
                    // by divideMessage and each part is sent separately, with no sent or delivery
                    // intents.
                    if (content.length() > 70) {
                        List<String> contents = smsManager.divideMessage(content);
                        for (String sms : contents)
                            smsManager.sendTextMessage(number, null, sms, null, null);
                    } else
                        smsManager.sendTextMessage(number, null, content, null, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

}
