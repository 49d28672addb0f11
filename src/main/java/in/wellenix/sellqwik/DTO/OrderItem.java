/*
 * Describes one order line as strings: product and associated product ids, name, SKU, quantity,
 * price, total and image id. It also has two fixed attribute slots, attr1_* and attr2_*, each with
 * id, code, code label, value and value label. The KEY_ constants repeat AssociatedItem's names
 * and values and have no per-slot variants, so one key such as KEY_ATTRIBUTE_CODE covers both
 * attr1_code and attr2_code. An item can carry at most two attributes here.
 */
package in.wellenix.sellqwik.DTO;

public class OrderItem {
  
	

	// attributes columns
	public static String KEY_ID = "_id";
	public static String KEY_CONFIG_PROD_ID = "confiproductId";
	public static String KEY_ASSOCIATED_PROD_ID = "assoproductId";
	public static String KEY_ATTRIBUTE_CODE = "code";
	public static String KEY_ATTRIBUTE_ID = "attrid";
	public static String KEY_ATTRIBUTE_VALUE = "value";
   public static String KEY_ATTRIBUTE_VALUE_LABEL = "optionslabel";
	public static String KEY_ATTRIBUTE_CODE_LABEL = "label";
	public static String KEY_PRICE ="price";
	public static String KEY_QTY ="qty";
	public static String KEY_INDEX ="ind";
	
	
	/**
	 * productid and associated_productid are separate values; setAssociatedProductid writes only
	 * the latter, even though its parameter is named productid.
	 */
	private String productid;
	private String associated_productid;
	private String productName;
	private String sku;
	private String qty;
	/**
	 * Price, qty and total are text, and nothing in the class computes total from price and qty.
	 */
	private String price;
	private String total;
	private String imageId;
	
	/**
	 * First attribute slot. The value and its label are stored apart from the code and its label,
	 * and each setter touches only its own field.
	 */
	private String attr1_value_label;
	private String attr1_value;
	private String attr1_id;
	
	private String attr1_code_label;
	private String attr1_code;
	
	/**
	 * The second slot mirrors the first field for field; nothing checks that slot 1 is filled
	 * before slot 2.
	 */
	private String attr2_value_label;
	private String attr2_value;
	private String attr2_id;
	
	private String attr2_code_label;
	private String attr2_code;
	
	
	/**
	 * The getters and setters just read and write the matching field, with no checks or
	 * conversion.
	 */
	public String getAttr1_id() {
		return attr1_id;
	}


	public void setAttr1_id(String attr1_id) {
		this.attr1_id = attr1_id;
	}


	public String getAttr2_id() {
		return attr2_id;
	}


	public void setAttr2_id(String attr2_id) {
		this.attr2_id = attr2_id;
	}


	public String getSku() {
		return sku;
	}


	public void setSku(String sku) {
		this.sku = sku;
	}


	public String getPrice() {
		return price;
	}


	public void setPrice(String price) {
		this.price = price;
	}


	public String getAttr1_value_label() {
		return attr1_value_label;
	}


	public void setAttr1_value_label(String attr1_value_label) {
		this.attr1_value_label = attr1_value_label;
	}


	public String getAttr1_value() {
		return attr1_value;
	}


	public void setAttr1_value(String attr1_value) {
		this.attr1_value = attr1_value;
	}


	public String getAttr1_code_label() {
		return attr1_code_label;
	}


	public void setAttr1_code_label(String attr1_code_label) {
		this.attr1_code_label = attr1_code_label;
	}


	public String getAttr1_code() {
		return attr1_code;
	}


	public void setAttr1_code(String attr1_code) {
		this.attr1_code = attr1_code;
	}


	public String getAttr2_value_label() {
		return attr2_value_label;
	}


	public void setAttr2_value_label(String attr2_value_label) {
		this.attr2_value_label = attr2_value_label;
	}


	public String getAttr2_value() {
		return attr2_value;
	}


	public void setAttr2_value(String attr2_value) {
		this.attr2_value = attr2_value;
	}


	public String getAttr2_code_label() {
		return attr2_code_label;
	}


	public void setAttr2_code_label(String attr2_code_label) {
		this.attr2_code_label = attr2_code_label;
	}


	public String getAttr2_code() {
		return attr2_code;
	}


	public void setAttr2_code(String attr2_code) {
		this.attr2_code = attr2_code;
	}


	public String getAssociatedProductid() {
		return associated_productid;
	}


	public void setAssociatedProductid(String productid) {
		this.associated_productid = productid;
	}


	public String getProductid() {
		return productid;
	}


	public void setProductid(String productid) {
		this.productid = productid;
	}


	public String getProductName() {
		return productName;
	}


	public void setProductName(String productName) {
		this.productName = productName;
	}


	public String getQty() {
		return qty;
	}


	public void setQty(String qty) {
		this.qty = qty;
	}


	public String getTotal() {
		return total;
	}


	public void setTotal(String total) {
		this.total = total;
	}


	public String getImageId() {
		return imageId;
	}


	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	
	
	
}
