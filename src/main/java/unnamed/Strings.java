/*
 * Holds the user-interface text. AppContext compares option items by reference against these
 * fields and array elements, so a menu item must be the same String object, not just equal text.
 * The order of titles matches the menu indices that openMenu handles, 0 through 4.
 */
package unnamed;

/**
 * 界面上用到的文字
 */
public final class Strings {
    // 主菜单各项的名称，顺序即菜单顺序
    public static final String[] titles = {"拍摄识别", "文件管理", "手动输入", "书签和历史", "帮助"};

    // 软键不显示时的标签
    public static final String emptyLabel = "";
    public static final String emptyItem = "";
    public static final String ellipsis = "...";
    public static final String emptyListText = "列表为空";

    public static final String okLabel = "确定";
    public static final String backLabel = "返回";
    public static final String selectLabel = "选择";
    public static final String exitLabel = "退出";
    public static final String optionsLabel = "选项";
    public static final String cancelLabel = "取消";
    public static final String captureLabel = "拍摄";

    public static final String callTitle = "拨打电话";
    public static final String callFormTitle = "拨打客服电话";
    public static final String dialTitle = "拨号";
    public static final String smsTitle = "发送短信";
    public static final String sendFormTitle = "发送短信";
    public static final String recommendTitle = "推荐给朋友";
    public static final String orderPrompt = "确定要定购此业务吗？";

    public static final String errorTitle = "错误";
    public static final String errorText = "无法使用摄像头。";
    public static final String noticeTitle = "提示";
    public static final String notFoundText = "未能识别编码，请重新拍摄。";
    public static final String partText = "已识别多段编码中的一段，请继续拍摄其余部分。";
    public static final String savedText = "已保存到文件管理。";
    public static final String contactAddedText = "已加入通讯录。";
    public static final String sendFailedText = "发送失败。";

    // 选项菜单
    public static final String optionsTitle = "选项";
    /**
     * Index 0 saves the result to the file list. Index 1 is enabled only for ContactManager
     * results.
     */
    public static final String[] resultOptions = {"保存", "加入通讯录"};
    public static final String openLabel = "打开";
    public static final String deleteLabel = "删除";
    /**
     * fileOptions and bookmarkOptions share openLabel and deleteLabel, so choose handles both
     * through one branch each. Their remaining items fall through to choose's final reset.
     */
    public static final String[] fileOptions = {openLabel, deleteLabel, "全部删除"};
    /**
     * Index 1 (add bookmark) works on an empty list. Index 2 renames the selected bookmark,
     * prefilled with its current name.
     */
    public static final String[] bookmarkOptions = {openLabel, "添加书签", "重命名", deleteLabel};
    public static final String[] historyOptions = {openLabel, "清空历史"};

    public static final String bookmarkTitle = "书签";
    public static final String historyTitle = "历史";

    // 帮助
    public static final String helpCaption = "帮助";
    public static final String scanHelpText = "拍摄识别：\n在主菜单选择“拍摄识别”，将手机摄像头对准二维码（QR码或Data Matrix码），"
            + "使编码完整清晰地出现在画面中，然后选择“拍摄”或按侧键拍照。识别成功后显示编码的内容；"
            + "未能识别时会提示并回到拍摄画面。多段组成的编码需依次拍摄每一段，全部识别后显示。\n"
            + "选择“退出”结束拍摄。";
    public static final String inputHelpText = "手动输入：\n在主菜单选择“手动输入”，输入编码下方印的数字或字母后选择“确定”，"
            + "即可访问该编码对应的页面，输入的编码会记入历史。\n"
            + "书签和历史：\n用左右键切换书签和历史，上下键选择，左软键打开选项菜单，"
            + "可以打开、添加、重命名或删除书签，打开或清空历史。";
    public static final String typesHelpText = "编码类型：\n"
            + "名片：可以拨打其中的电话，或加入通讯录。\n"
            + "短信：可以发送短信。\n"
            + "SMS业务营销：可以定购业务、推荐给朋友、拨打客服电话。\n"
            + "IVR业务营销：可以拨打接入号收听、推荐给朋友、拨打客服电话。\n"
            + "WAP业务营销：可以访问、推荐给朋友、拨打客服电话。\n"
            + "邮件和文本：显示其内容。\n"
            + "识别结果可以通过左软键的选项菜单保存，在“文件管理”中查看。";

    /**
     * 去掉输入文字首尾的空白
     */
    public static String clean(String s) {
        // String.trim drops characters up to U+0020 at both ends.
        return s.trim();
    }
}
