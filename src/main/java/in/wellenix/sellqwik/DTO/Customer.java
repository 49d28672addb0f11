/*
 * Carries one customer record in public String fields with no accessors, so callers read and write
 * them directly. Each KEY_ constant is the string key for one field, for example
 * KEY_CUSTOMER_ADDRESS_ID for customeraddressId.
 */
package in.wellenix.sellqwik.DTO;

public class Customer {
	
	
	public static String KEY_ID ="_id";
	public static String KEY_CUSTOMER_ID ="customer_id";
	public static String KEY_FIRSTNAME ="firstname";
	public static String KEY_EMAIL ="email";
	public static String KEY_MIDDLENAME ="middlename";
	public static String KEY_LASTNAME ="lastname";
	public static String KEY_GROUP_ID ="group_id";
	public static String KEY_GROUP_NAME ="group_name";
	public static String KEY_CITY ="city";
	public static String KEY_COMPANY ="company";
	public static String KEY_POSTCODE ="postcode";
	public static String KEY_TELEPHONE ="telephone";
	public static String KEY_CUSTOMER_ADDRESS_ID ="customer_address_id";
	public static String KEY_STREET = "street";
	
	/**
	 * Paired with KEY_ID and kept apart from customerId, which pairs with KEY_CUSTOMER_ID.
	 */
	public String id;	
	public String customerId;	
	public String firstname;	
	public String email;	
	public String middlename;	
	public String lastname;	
	public String group_id;	
	public String group_name;	
	public String city;	
	public String company;	
	public String postcode;	
	public String telephone;	
	public String customeraddressId;
	public String street;	

}
