/*
 * Holds the stored customer details: shop, addresses, city, pin, contact, email, person, tax and
 * transport fields, all plain strings with getters and setters and no checks.
 */
package in.wellenix.sellqwik.DTO;

public class UserLoginDTO {

	/**
	 * EnquiryInputActivity reads person, contactno and email to prefill its form, and shopName,
	 * address, city and pin to fill the enquiry body; a null here is sent as an empty form field.
	 */
	private String shopName;
	private String address;
	private String shippingaddress;
	private String city;
	private String pin;
	private String contactno;
	private String email;
	private String person;
	private String tinno;
	private String transport;



	public String getShopName() {
		return shopName;
	}


	public void setShopName(String shopName) {
		this.shopName = shopName;
	}


	public String getAddress() {
		return address;
	}


	public void setAddress(String address) {
		this.address = address;
	}


	public String getShippingaddress() {
		return shippingaddress;
	}


	public void setShippingaddress(String shippingaddress) {
		this.shippingaddress = shippingaddress;
	}


	public String getCity() {
		return city;
	}


	public void setCity(String city) {
		this.city = city;
	}


	public String getPin() {
		return pin;
	}


	public void setPin(String pin) {
		this.pin = pin;
	}


	public String getContactno() {
		return contactno;
	}


	public void setContactno(String contactno) {
		this.contactno = contactno;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public String getPerson() {
		return person;
	}


	public void setPerson(String person) {
		this.person = person;
	}


	public String getTinno() {
		return tinno;
	}


	public void setTinno(String tinno) {
		this.tinno = tinno;
	}


	public String getTransport() {
		return transport;
	}


	public void setTransport(String transport) {
		this.transport = transport;
	}


}
