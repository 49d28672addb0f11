/*
 * Plain bean holding a product's name and description through getters and setters, with no checks;
 * unset fields stay null.
 */
package in.wellenix.sellqwik.DTO;

public class Product {

	private String productName;

	private String productDesc;



	public String getProductName() {
		return productName;
	}



	public void setProductName(String productName) {
		this.productName = productName;
	}



	public String getProductDesc() {
		return productDesc;
	}



	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}


}
