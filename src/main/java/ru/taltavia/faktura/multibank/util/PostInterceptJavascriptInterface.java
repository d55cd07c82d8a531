package ru.taltavia.faktura.multibank.util;

import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ниже API 21 WebViewClientTlsCompat загружает страницы сам и не видит тел POST-запросов.
 * Скрипт, вставляемый в страницу, сообщает сюда (объект "interception") поля отправляемых
 * POST-форм и тела AJAX-запросов, чтобы клиент повторил их.
 */
public class PostInterceptJavascriptInterface {

    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    private static final String INTERCEPT_SCRIPT = "<script>(function(){"
            + "function submitted(form){"
            + "if((form.method||'').toLowerCase()!='post')return;"
            + "var fields=[];"
            + "for(var i=0;i<form.elements.length;i++){var e=form.elements[i];"
            + "if(e.name&&!((e.type=='checkbox'||e.type=='radio')&&!e.checked))"
            + "fields.push({name:e.name,value:e.value});}"
            + "interception.customSubmit(JSON.stringify(fields));}"
            + "window.addEventListener('submit',function(ev){submitted(ev.target);},true);"
            + "var submit=HTMLFormElement.prototype.submit;"
            + "HTMLFormElement.prototype.submit=function(){submitted(this);submit.call(this);};"
            + "var send=XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.send=function(body){"
            + "if(body!=null)interception.customAjax(String(body));send.call(this,body);};"
            + "})();</script>";

    private final WebViewClientTlsCompat webViewClient;

    public PostInterceptJavascriptInterface(WebViewClientTlsCompat webViewClient) {
        this.webViewClient = webViewClient;
    }

    /**
     * @return html страницы со скриптом перехвата в начале head (или всей страницы)
     */
    public static String enableIntercept(byte[] data) {
        String html = new String(data);
        Matcher head = HEAD.matcher(html);
        int position = head.find() ? head.end() : 0;
        return html.substring(0, position) + INTERCEPT_SCRIPT + html.substring(position);
    }

    @JavascriptInterface
    public void customSubmit(String json) {
        webViewClient.nextMessageIsFormRequest(new FormRequestContents(json));
    }

    @JavascriptInterface
    public void customAjax(String body) {
        webViewClient.nextMessageIsAjaxRequest(new AjaxRequestContents(body));
    }

    /**
     * Поля отправляемой формы: json-массив объектов {name, value}
     */
    public static class FormRequestContents {
        public final String json;

        FormRequestContents(String json) {
            this.json = json;
        }
    }

    /**
     * Тело отправляемого AJAX-запроса
     */
    public static class AjaxRequestContents {
        public final String body;

        AjaxRequestContents(String body) {
            this.body = body;
        }
    }
}
