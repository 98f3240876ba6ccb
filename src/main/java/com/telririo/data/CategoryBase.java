/*
 * Plain holder of a category's stored columns, with no note list and no XML conversion.
 */
package com.telririo.data;

import java.util.Date;

public class CategoryBase {
    public long cat_id;
    public int privacy;
    public int user_id;
    public long parent_id;
    public String name = null;
    public String description = null;
    public Date create_time = null;
    public Date update_time = null;
    public int deleted;
}
