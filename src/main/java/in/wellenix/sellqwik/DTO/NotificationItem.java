/*
 * Carries one notification message with its id and time; the KEY_ constants are the columns of the
 * notification table DB creates, where isread is an integer column.
 */
package in.wellenix.sellqwik.DTO;

import java.io.Serializable;

public class NotificationItem implements Serializable {

	private static final long serialVersionUID = 1L;

	// notification columns
	public static String KEY_ID = "_id";
	public static String KEY_TYPE_MSG = "message";
	public static String KEY_ISREAD_NOTIFY = "isread";
	public static String KEY_TIME = "time";

	public String notification_id;
	public String notification_text;
	public String time;

}
