/*
 * Binds a list of Category items to list rows: each row is inflated from item_category once, its
 * image and text views are cached in a ViewHolder stored as the view's tag, and a recycled row
 * reuses that holder, so getView only rebinds the text and icon.
 */
package com.elleno.charles.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.charles.R;
import com.elleno.charles.internal.data.Category;

import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    public CategoriesAdapter(Context context, List<Category> list)
    {
        mContext = context;
        mCategoryList = list;
    }

    @Override
    public int getCount() {
        return mCategoryList.size();
    }

    @Override
    public Object getItem(int i) {
        return mCategoryList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the hashCode of the item at position i, not the position itself.
        return mCategoryList.get(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View result;
        ViewHolder viewHolder;
        // A null view means there is no row to recycle, so a new one is inflated and its holder
        // attached; otherwise the view's tag must hold a ViewHolder.
        if (view == null)
        {
            viewHolder = new ViewHolder();
            result = LayoutInflater.from(mContext).inflate(R.layout.item_category, null);
            viewHolder.imageView = (ImageView) result.findViewById(R.id.categoryImageView);
            viewHolder.textView = (TextView) result.findViewById(R.id.categoryTextView);
            result.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) view.getTag();
            result = view;
        }
        Category category = mCategoryList.get(i);
        // nameId and iconId are passed as resource ids, so both must name existing resources.
        viewHolder.textView.setText(category.nameId);
        viewHolder.imageView.setImageResource(category.iconId);

        return result;
    }

    private Context mContext;
    private List<Category> mCategoryList;

    public static class ViewHolder {
        ImageView imageView = null;
        TextView textView = null;
    }
}
