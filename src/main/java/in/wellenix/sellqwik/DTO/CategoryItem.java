/*
 * Carries one category as Parser builds it from the catalog tree, and is serializable so it can
 * travel between screens; the KEY_ constants are the column names DB uses for the category table,
 * where categoryId is unique.
 */
package in.wellenix.sellqwik.DTO;

import java.io.Serializable;

public class CategoryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	// category columns
	public static String KEY_ID = "_id";
	public static String KEY_CATEGORY_ID = "categoryId";
	public static String KEY_NAME = "name";
	public static String KEY_PARENTID = "parentId";
	public static String KEY_IMAGE = "image";
	public static String KEY_LEVEL = "level";
	public static String KEY_POSTION = "position";
	public static String KEY_CHILDREN_COUNT = "childrencount";
	public static String KEY_TIME = "instime";

	// category id of the favourite rows
	public static String KEY_FAV = "fav";

	public String id;
	public String name;
	public String parentId;
	public String imageId;
	public String level;
	public int position;
	/**
	 * Number of direct children, kept as text: Parser stores the size of the children list, so a
	 * leaf category holds "0".
	 */
	public String childrenCount;

}
