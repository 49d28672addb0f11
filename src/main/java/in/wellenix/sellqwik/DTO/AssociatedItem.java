/*
 * Holds one attribute choice for a product as plain strings: associated product id, SKU, attribute
 * id, code and value with their display labels, price, quantity and total. The static KEY_
 * constants are string keys. KEY_CONFIG_PROD_ID and KEY_INDEX have no matching field, and sku and
 * total have no key, so the class itself maps nothing between keys and fields.
 */
package in.wellenix.sellqwik.DTO;

public class AssociatedItem {
  
	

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
		
	private String associated_productid;
	
	private String sku;
	
	private String attr_id;
	
	/**
	 * Price, qty and total are all kept as text, so any arithmetic on them needs the caller to
	 * parse them first.
	 */
	private String price;

	private String attr_value_label;
	
	private String attr_value;
	
	private String attr_code_label;
	
	private String attr_code;
	
	private String qty;
	
	/**
	 * Set on its own; nothing here derives it from price and qty.
	 */
	private String total;

	
	
	public String getAttr_id() {
		return attr_id;
	}



	public void setAttr_id(String attr_id) {
		this.attr_id = attr_id;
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



	public String getAttr_value_label() {
		return attr_value_label;
	}



	public void setAttr_value_label(String attr_value_label) {
		this.attr_value_label = attr_value_label;
	}



	public String getAttr_value() {
		return attr_value;
	}



	public void setAttr_value(String attr_value) {
		this.attr_value = attr_value;
	}



	public String getAttr_code_label() {
		return attr_code_label;
	}



	public void setAttr_code_label(String attr_code_label) {
		this.attr_code_label = attr_code_label;
	}



	public String getAttr_code() {
		return attr_code;
	}



	public void setAttr_code(String attr_code) {
		this.attr_code = attr_code;
	}



	public String getAssociatedProductid() {
		return associated_productid;
	}



	/**
	 * Writes associated_productid even though the parameter is named productid.
	 */
	public void setAssociatedProductid(String productid) {
		this.associated_productid = productid;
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
	
	
}
