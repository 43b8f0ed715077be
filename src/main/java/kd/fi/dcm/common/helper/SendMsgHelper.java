/*
 * Prepares and sends collection messages. For each channel code (sms, email, mcenter; comma
 * separated) it builds one message from the template's title and text, where "{field}" in the text
 * takes the record's value of that field, and finds its receivers: the given user ids for target
 * "inner", the action's guest phone, e-mail or user for target "customer". The message then goes to
 * the platform's message sending; a channel without receivers sends nothing.
 */
package kd.fi.dcm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.MessageSender;
import kd.fi.dcm.common.util.EmptyUtils;
import kd.fi.dcm.common.util.StringUtils;

public class SendMsgHelper {

    /**
     * 模板正文中的占位符{字段}
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)}");

    /**
     * @param userIds  内部用户id(target为inner时使用)
     * @param channels 催收方式编码，逗号分隔
     * @param template 催收模板
     * @param record   催收记录，提供占位符的值
     * @param target   inner内部人员，customer客户
     * @param action   催收执行单，提供客户联系信息(target为customer时使用)
     */
    public static void sendMsgPrepare(List<Long> userIds, String channels, DynamicObject template, DynamicObject record, String target, DynamicObject action) {
        String title = template.getString("title");
        String text = fillText(template.getString("text"), record);
        for (String channel : StringUtils.toSafeString(channels).split(",")) {
            channel = channel.trim();
            if (channel.isEmpty()) {
                continue;
            }
            List<Object> receivers = getReceivers(userIds, channel, target, action);
            if (EmptyUtils.isEmpty(receivers)) {
                continue;
            }
            MessageSender.send(channel, receivers, title, text);
        }
    }

    private static List<Object> getReceivers(List<Long> userIds, String channel, String target, DynamicObject action) {
        List<Object> receivers = new ArrayList<>(8);
        if ("inner".equals(target)) {
            if (userIds != null) {
                receivers.addAll(userIds);
            }
        } else if ("customer".equals(target)) {
            Object receiver = null;
            switch (channel) {
                case "sms":
                    receiver = action.get("guestphone");
                    break;
                case "email":
                    receiver = action.get("guestemail");
                    break;
                case "mcenter":
                    // 消息中心按用户发送，用户取其id
                    receiver = action.get("guestuser");
                    break;
                default:
                    break;
            }
            if (receiver instanceof DynamicObject) {
                receiver = ((DynamicObject) receiver).getPkValue();
            }
            if (EmptyUtils.isNotEmpty(receiver)) {
                receivers.add(receiver);
            }
        }
        return receivers;
    }

    /**
     * 正文占位符{字段}替换为记录上该字段的值，基础资料取名称(无名称取主键)，空值为空串
     */
    private static String fillText(String text, DynamicObject record) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object value = record.get(matcher.group(1).trim());
            if (value instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) value;
                value = obj.get("name") != null ? obj.get("name") : obj.getPkValue();
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(StringUtils.toSafeString(value)));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
