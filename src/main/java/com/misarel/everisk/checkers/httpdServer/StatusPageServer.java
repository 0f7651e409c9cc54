package com.misarel.everisk.checkers.httpdServer;

import android.text.TextUtils;

import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.dispatch.Task;
import com.misarel.everisk.util.CommonUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusPageServer extends NanoHTTPD {

    public StatusPageServer(int port) {
        super(port);

    }

    @Override
    public Response serve(IHTTPSession session) {
        new StringBuilder("============getQueryParameterString:").append(session.getQueryParameterString())
                .append("\n ========getRemoteHostName:").append(session.getRemoteHostName())
                .append("\n ========getRemoteIpAddress:").append(session.getRemoteIpAddress())
                .append("\n ========getUri:").append(session.getUri())
                .append("\n ========getHeaders:").append(session.getHeaders().toString())
                .append("\n ========getMethod:").append(session.getMethod())
                .append("\n ========getParms:").append(session.getParms().toString());
        for (String key : session.getParameters().keySet()) {
            List<String> val = session.getParameters().get(key);
            new StringBuilder("\n ========getParameters-key:").append(key)
                    .append("\n ========getParameters-val:").append(val.toArray().toString());
        }
        String counters = String.format("send counter:%d, send successe counter:%d, send failure counter:%d.", CommonUtils.sendCount,(CommonUtils.sendCount-CommonUtils.sendFailCount),CommonUtils.sendFailCount);
        String[] resultNames = new String[]{"序列号","消息类型","发送消息内容","服务器返回内容","是否发送成功"};
        StringBuffer html = new StringBuffer();
        html.append("<html>");
        html.append("<head>");
        html.append("</head>");
        html.append("<style type=\"text/css\">");
        html.append("pre { \n"+
                "white-space: pre-wrap;\n"+
                "white-space: -moz-pre-wrap; \n"+
                "white-space: -pre-wrap; \n"+
                "white-space: -o-pre-wrap; \n"+
                "word-wrap: break-word; \n"+
            "}\n");
        html.append(".wrap{float:left;}  \n"+
                ".wrap{border:1px; /*width:200px;height:20px;*/margin-left:1px;}  \n"+
            "/*.wrap:hover span{display:block;margin-right:3px;} */ \n"+
            ".wrap span{float:left; background:#0099cc;} ");

        html.append("</style>");
        html.append("<body>");
        html.append("<center><h1>客户端app发送消息状态表</h1>");
        html.append("<h3>" + counters + "</h3>");

        Object[] results =  CommonUtils.pendingResults.toArray();
        if(results.length >0){
            html.append("<table border=\"1\">");
            html.append("<caption>序列号决定了消息的时序性；序列号越小，发送的时间越早。</caption>");
            html.append("<thead>");
            // 输出列名
            html.append("<tr>");
            for (int j = 0; j < resultNames.length; j++) {
                html.append("<th>");
                html.append(resultNames[j]);
                html.append("</th>");
            }
            html.append("</tr>");
            html.append("</thead>");

            html.append("<tbody width=\"100%\">");
            for (int i = results.length - 1; i >= 0; i--) {
                Task task = (Task) results[i];
                JSONObject reply = null,sent=null;
                try {
                    sent = new JSONObject(((CheckResult) task).getContent());
                    reply = new JSONObject(((CheckResult) task).getName());
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(sent==null)
                        sent=new JSONObject();
                    reply=new JSONObject();
                }
                try {
                    html.append("<tr align=\"left\">");
                    html.append("<th>");
                    html.append(TextUtils.htmlEncode(sent.has("msg_id")?sent.getString("msg_id"):"NULL"));
                    html.append("</th>");
                    html.append("<th>");
                    html.append(TextUtils.htmlEncode(sent.has("protol_type")?sent.getString("protol_type"):"NULL"));
                    html.append("</th>");
                    html.append("<th width=\"40%\"><div class=\"wrap\"><span><pre>");
                    html.append(TextUtils.htmlEncode(sent.toString(2)));
                    html.append("</pre></span></div></th>");
                    html.append("<th width=\"55%\"><div class=\"wrap\"><span><pre>");
                    html.append(TextUtils.htmlEncode(reply.toString(2)));
                    html.append("</pre></span></div></th>");
                    html.append("<th>");
                    html.append((((CheckResult) task).getResponseBytes()==null)?"failure":"success");
                    html.append("</th>");
                    html.append("</tr>");
                } catch (JSONException e) {

                }
            }
            html.append("</tbody>");
            html.append("</table>");
        }

        html.append("</center>").append("</body></html>");
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", html.toString());
    }




}
