/*
 * Persists the logged-in shop's profile, a second favourite-customer profile, a login flag, a
 * group id and a customer-list download time in the private "Cache" SharedPreferences file. It
 * also offers static int helpers over the app's default preferences file. Each setter opens an
 * editor and commits it synchronously. Each getter reads back with a default of null, false, 0 or
 * -1 when the key was never written. The two profiles use separate key sets, the second prefixed
 * with "f", so writing one never overwrites the other.
 */
package in.wellenix.sellqwik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import in.wellenix.sellqwik.DTO.UserLoginDTO;

public class Preferences {
	/**
	 * Shared by the profile, download-time and clearing setters, each of which replaces it with a
	 * fresh editor before writing; the login and group setters use a local editor instead.
	 */
	SharedPreferences.Editor editor;
	SharedPreferences sharedPreferences;

	public Preferences(Context PrefrenceContext) {
		sharedPreferences = PrefrenceContext
				.getSharedPreferences("Cache", Context.MODE_PRIVATE);
	}

	/**
	 * Writes ten fields under unprefixed keys; a null getter value stores nothing for that key,
	 * since SharedPreferences treats putString with null as a removal.
	 */
	public void setUserLoginDTO(UserLoginDTO userDTO) {

		editor = sharedPreferences.edit();


		editor.putString("shopName", userDTO.getShopName());
		editor.putString("address", userDTO.getAddress());
		editor.putString("shipaddress", userDTO.getShippingaddress());
		editor.putString("city", userDTO.getCity());
		editor.putString("pin", userDTO.getPin());
		editor.putString("contactno", userDTO.getContactno());
		editor.putString("email", userDTO.getEmail());
		editor.putString("person", userDTO.getPerson());
		editor.putString("tinno", userDTO.getTinno());
		editor.putString("transport", userDTO.getTransport());
		editor.commit();
	}

	public UserLoginDTO getUserLoginDTO() {

		UserLoginDTO userDTO = new UserLoginDTO();

		userDTO.setAddress(sharedPreferences.getString("address", null));
		userDTO.setShippingaddress(sharedPreferences.getString("shipaddress",null));
		userDTO.setCity(sharedPreferences.getString("city", null));
		userDTO.setPin(sharedPreferences.getString("pin", null));
		userDTO.setContactno(sharedPreferences.getString("contactno", null));
		userDTO.setEmail(sharedPreferences.getString("email", null));
		userDTO.setShopName(sharedPreferences.getString("shopName", null));
		userDTO.setPerson(sharedPreferences.getString("person", null));
		userDTO.setTinno(sharedPreferences.getString("tinno", null));
		userDTO.setTransport(sharedPreferences.getString("transport", null));
		return userDTO;

	}

	public void setIsLogin(boolean isLogin) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("isLogin", isLogin);

		editor.commit();
	}

	public boolean getIsLogin() {
		return sharedPreferences.getBoolean("isLogin", false);

	}

	public void setGroupID(String groupId) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("groupId", groupId);

		editor.commit();
	}

	public String getGroupID() {
		return sharedPreferences.getString("groupId", null);

	}

	/**
	 * Stores only six of the profile's fields, so shipping address, pin, tin number and transport
	 * are not kept for this profile and read back as null from getFavUserDTO.
	 */
	public void setFUserLoginDTO(UserLoginDTO userDTO) {

		editor = sharedPreferences.edit();


		editor.putString("fshopName", userDTO.getShopName());
		editor.putString("faddress", userDTO.getAddress());
		editor.putString("fcity", userDTO.getCity());
		editor.putString("fcontactno", userDTO.getContactno());
		editor.putString("femail", userDTO.getEmail());
		editor.putString("fperson", userDTO.getPerson());
		editor.commit();
	}

	public void setCustomerListDownloadTime(long time) {
		editor = sharedPreferences.edit();
		editor.putLong("customertime", time);
		editor.commit();
	}

	public long getCustomerListDownloadTime() {
		return sharedPreferences.getLong("customertime", 0);
	}

	public UserLoginDTO getFavUserDTO() {

		UserLoginDTO userDTO = new UserLoginDTO();
		userDTO.setAddress(sharedPreferences.getString("faddress", null));
		userDTO.setCity(sharedPreferences.getString("fcity", null));
		userDTO.setContactno(sharedPreferences.getString("fcontactno", null));
		userDTO.setEmail(sharedPreferences.getString("femail", null));
		userDTO.setShopName(sharedPreferences.getString("fshopName", null));
		userDTO.setPerson(sharedPreferences.getString("fperson", null));

		return userDTO;

	}

	/**
	 * Putting null removes each "f" key, so a later getFavUserDTO returns an object whose six
	 * fields are all null.
	 */
	public void setFavUserDTONull() {

		editor = sharedPreferences.edit();

		editor.putString("fshopName", null);
		editor.putString("faddress", null);
		editor.putString("fcity", null);
		editor.putString("fcontactno", null);
		editor.putString("femail", null);
		editor.putString("fperson", null);

		editor.commit();
	}

	/**
	 * Reads from the default preferences file, not "Cache"; -1 comes back when context is null or
	 * the key is absent, so callers cannot tell a stored -1 from a missing one.
	 */
	public static int getAppPrefInt(Context context, String key) {
		int value = -1;
		if (context != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			if (pref != null) {
				value = pref.getInt(key, -1);
			}
		}
		return value;
	}

	public static void putAppPrefInt(Context context, String key, int value) {
		if (context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key, value);
			// On API 9 and later, apply returns at once and writes to disk in the background;
			// older releases fall back to the blocking commit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}

}
