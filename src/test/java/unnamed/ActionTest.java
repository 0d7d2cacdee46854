/*
 * Tests start the app through Phone, feed code text to showResult to reach a result view, then
 * drive keys and form commands. They check the URL handed to the phone, the printed SMS line, the
 * added contact or the state afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Before;
import org.junit.Test;

/** Acting on a result view: the select key on an item, then the form it opens. */
public class ActionTest {
    private AppContext app;

    @Before
    public void menu() throws Exception {
        app = Phone.start();
    }

    /**
     * Presses DOWN index times, then FIRE. In a result view, DOWN scrolls the result and FIRE
     * sends an SmsForm or calls onClose.
     */
    private void selectItem(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.FIRE);
    }

    @Test
    public void dialingACardNumberHandsTheChosenNumberToThePhone() throws Exception {
        // TEL lists two numbers. Choosing the second should dial it with the hyphen removed,
        // tel:0105678.
        app.showResult("CARD:N:张三;TEL:010-1234,010-5678;M:13800000000;");
        assertEquals(28, app.state);
        selectItem(1);
        Form form = (Form) Phone.shown(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        Phone.command("拨号");
        assertEquals("tel:0105678", Phone.url());
        // Dialing leaves the card view in place.
        assertEquals(28, app.state);
    }

    @Test
    public void sendingAnSmsResultSendsItsTextToItsRecipient() throws Exception {
        app.showResult("SMS:SM:13800000000;TXT:你好，世界;");
        assertEquals(36, app.state);
        // FIRE on an SMS result opens its sending form directly.
        Phone.press(Canvas.FIRE);
        Phone.shown(Form.class);
        Phone.command("发送");
        assertEquals("SMS to 13800000000: 你好，世界", Phone.printedLine("SMS to 13800000000"));
        assertEquals(36, app.state);
    }

    @Test
    public void orderingAsksYesOrNoThenSendsTheOrderToTheServiceCode() throws Exception {
        app.showResult("SAD:BN:音乐;DG:KT88;SID:10086;");
        assertEquals(34, app.state);
        selectItem(1);
        Form form = (Form) Phone.shown(Form.class);
        assertEquals(1, form.size());
        assertEquals(Strings.orderPrompt, ((javax.microedition.lcdui.StringItem) form.get(0)).getText());
        Phone.command("是");
        // Polls until the yes/no confirmation form has been replaced before sending.
        while (Phone.current() == form) {
            Thread.sleep(20);
        }
        Phone.command("发送");
        assertEquals("SMS to 10086: KT88", Phone.printedLine("SMS to 10086"));
        assertEquals(34, app.state);
    }

    @Test
    public void orderingWithSeveralServiceNumbersShowsTheOrderToSendToTheChosenOne() throws Exception {
        app.showResult("SAD:BN:音乐;DG:KT99;SID:10086,10010;");
        selectItem(1);
        Form form = (Form) Phone.shown(Form.class);
        Phone.command("是");
        while (Phone.current() == form) {
            Thread.sleep(20);
        }
        // the order and its number stay shown until the user sends it
        Form order = (Form) Phone.current();
        assertEquals("10086", ((javax.microedition.lcdui.TextField) order.get(0)).getString());
        Phone.command("发送");
        assertEquals("SMS to 10086: KT99", Phone.printedLine("SMS to 10086: KT99"));
        assertEquals(34, app.state);
    }

    @Test
    public void recommendingRefusesAnEmptyNumberThenSendsToTheTypedOne() throws Exception {
        app.showResult("IAD:BN:音乐台;IVR:12590;");
        assertEquals(32, app.state);
        selectItem(2);
        Form form = (Form) Phone.shown(Form.class);
        // Sending with an empty number shows a warning instead of a message.
        Phone.command("发送");
        assertEquals("请输入号码。", ((Alert) Phone.shown(Alert.class)).getString());
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("1860000");
        // the warning goes by itself, back to the form
        Phone.shown(Form.class);
        Phone.command("发送");
        // A space is appended to the printed line so it can be compared with the expected text,
        // which ends in a separator.
        assertEquals("SMS to 1860000: 业务名称:音乐台; IVR接入号:12590; ",
                Phone.printedLine("SMS to 1860000") + " ");
    }

    @Test
    public void visitingAWapServiceOpensTheSearchAddressOfItsCode() throws Exception {
        app.showResult("WAD:BN:新闻;COD:123456;");
        assertEquals(38, app.state);
        selectItem(1);
        // The expected address carries the code from COD; the host is whatever search address the
        // test run configures.
        assertEquals("http://localhost/search?m=input&os=java&v=v2.0_java&mo=123456&f=c&pid=0002&p=E&bt=1",
                Phone.url());
    }

    @Test
    public void addingACardToTheContactsKeepsItsNumbersAndCompany() throws Exception {
        app.showResult("CARD:N:李四;COR:某公司;TEL:010-8888 9999;M:139-0000-1111;");
        // The left soft key opens the result options, DOWN moves to item 1 (add to contacts), and
        // FIRE chooses it.
        Phone.press(996);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        ContactList list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact added = null;
        // The last contact in the enumeration is taken as the one just added.
        for (Enumeration e = list.items(); e.hasMoreElements();) {
            added = (Contact) e.nextElement();
        }
        // The numbers are stored without spaces or hyphens.
        assertEquals("01088889999", added.getString(Contact.TEL, 0));
        assertEquals("13900001111", added.getString(Contact.TEL, 1));
        assertEquals("某公司", added.getString(Contact.NOTE, 0));
        assertTrue(Phone.printedLine("Contact added:").indexOf("李四") > 0);
        // The confirmation alert is shown, and the display then returns to the canvas.
        assertEquals(Strings.contactAddedText, ((Alert) Phone.current()).getString());
        Phone.shown(AppContext.class);
    }
}
