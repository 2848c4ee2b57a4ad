/*
 * Lists files to import, tracks one selected row, and lets that row delete its file after the user
 * confirms. CF_setData replaces the file list and clears the selection. CF_setSelectedIndex marks
 * a row, which getView draws with a radio-on icon, a tinted background and a visible delete
 * button. The delete button's click handler reads the row position from the button's tag and asks
 * for confirmation through a CustomDialog. On confirmation it deletes the file, removes it from
 * the list and resets the selection.
 */
package info.plus.dental.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.plus.dental.CommonFunction;
import info.plus.dental.EnvConfig;
import info.plus.dental.R;
import info.plus.dental.control.CustomDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 불러오기 파일 목록 Adapter (선택 및 삭제)
 */
public class ImportFileAdapter extends BaseAdapter {

    /**
     * Parameter
     */
    Context context;
    private int layoutResourceId;
    ArrayList<File> arrayListFile;
    /**
     * Position of the highlighted row, or -1 when no row is highlighted. CF_setData and a
     * confirmed deletion both reset it to -1.
     */
    private int selectedIndex;

    public ImportFileAdapter(Context p_context, int p_layoutResourceId) {
        super();
        context = p_context;
        layoutResourceId = p_layoutResourceId;
        selectedIndex = -1;

        arrayListFile = new ArrayList<File>();
    }

    @Override
    public int getCount() {
        return arrayListFile.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private ViewHolder viewHolder;

    @Override
    public View getView(final int p_position, View p_convertView, ViewGroup p_viewGroup) {
        View row = p_convertView;

        if(row == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = layoutInflater.inflate(layoutResourceId, p_viewGroup, false);
            viewHolder = new ViewHolder();

            viewHolder.linearLayout_root = (LinearLayout)row.findViewById(R.id.list_item_import_root);
            viewHolder.imageView_check = (ImageView)row.findViewById(R.id.list_item_check);
            viewHolder.textView_fileName = (TextView)row.findViewById(R.id.list_item_import_textView_fileName);
            viewHolder.textView_path = (TextView)row.findViewById(R.id.list_item_import_textView_path);
            viewHolder.button_delete = (Button)row.findViewById(R.id.list_item_import_button_delete);

            row.setTag(viewHolder);
            // The listener is attached once per inflated row, so it cannot capture p_position. It
            // reads the current position from the button's tag instead, and getView refreshes that
            // tag on every bind.
            viewHolder.button_delete.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer tmp_index = (Integer)v.getTag();

                    if(tmp_index != null) {
                        // The file is looked up at click time, so a recycled row acts on the file
                        // it shows now.
                        final File tmp_file = arrayListFile.get(tmp_index);
                        if(tmp_file.exists()) {
                            CustomDialog tmp_dialog = new CustomDialog(context);
                            tmp_dialog.show();
                            tmp_dialog.CF_setBackKeyMode(CustomDialog.BackMode.CANCELED);
                            tmp_dialog.CF_setTextContent(context.getResources().getString(R.string.dlg_delete) + "\r\n(" + tmp_file.getName() + ")");
                            tmp_dialog.CF_setDoubleButtonText(context.getResources().getString(R.string.btn_ok), context.getResources().getString(R.string.btn_cancel));
                            // The file is deleted only when CF_getCanceled reports that the dialog
                            // was not cancelled. Any other dismissal leaves the file and the list
                            // as they were.
                            tmp_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if(!((CustomDialog)dialog).CF_getCanceled()) {
                                        tmp_file.delete();
                                        // The selection is cleared because removing an entry
                                        // shifts the positions of every row after it.
                                        selectedIndex = -1;
                                        // Removes by object rather than by index. File equality
                                        // compares paths, so the matching entry goes even if
                                        // positions changed while the dialog was open.
                                        arrayListFile.remove(tmp_file);
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                        } else {
                            // A file already missing from disk is not removed from the list here;
                            // the list is only redrawn.
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        } else {
            viewHolder = (ViewHolder)row.getTag();
        }

        // Refreshed on every bind so that a recycled row's button reports its current position.
        viewHolder.button_delete.setTag(p_position);
        // The displayed name drops "." plus EnvConfig.unitPriceInfoFileExtention, e.g. "price."
        // followed by that extension shows as "price". replace strips every occurrence of that
        // text, not only a trailing one.
        viewHolder.textView_fileName.setText(arrayListFile.get(p_position).getName().replace("." + EnvConfig.unitPriceInfoFileExtention, ""));
        viewHolder.textView_path.setText(arrayListFile.get(p_position).getAbsolutePath());

        // Both branches set the icon, button state, background and padding, because a recycled row
        // may still carry the other state from its previous position.
        if(p_position == selectedIndex) {
            viewHolder.imageView_check.setImageResource(R.drawable.ic_radio_on);
            viewHolder.button_delete.setVisibility(View.VISIBLE);
            // Besides hiding the button on unselected rows, the else branch also makes it
            // non-clickable, so only the selected row can trigger a deletion.
            viewHolder.button_delete.setClickable(true);
            viewHolder.linearLayout_root.setBackgroundColor(Color.rgb(226, 235, 247));
            viewHolder.linearLayout_root.setPadding(CommonFunction.CF_convertDipToPixel(context, 5), CommonFunction.CF_convertDipToPixel(context, 5), CommonFunction.CF_convertDipToPixel(context, 5), CommonFunction.CF_convertDipToPixel(context, 5));
        } else {
            viewHolder.imageView_check.setImageResource(R.drawable.ic_radio_none);
            viewHolder.button_delete.setVisibility(View.INVISIBLE);
            viewHolder.button_delete.setClickable(false);
            viewHolder.linearLayout_root.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.linearLayout_root.setPadding(CommonFunction.CF_convertDipToPixel(context, 5), CommonFunction.CF_convertDipToPixel(context, 5), CommonFunction.CF_convertDipToPixel(context, 5), CommonFunction.CF_convertDipToPixel(context, 5));
        }

        return row;
    }

    class ViewHolder {
        LinearLayout linearLayout_root;
        ImageView imageView_check;
        TextView textView_fileName;
        TextView textView_path;
        Button button_delete;
    }

    /** 데이터 삭제 **/
    private void clear() {
        arrayListFile.clear();
    }

    /**
     * The files are copied into the adapter's own list, so later changes to p_arrFiles are not
     * seen. The selection is cleared because old positions may now point at different files.
     */
    public void CF_setData(ArrayList<File> p_arrFiles) {
        selectedIndex = -1;
        clear();
        arrayListFile.addAll(p_arrFiles);
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list. This includes -1, which
     * CF_getSelectedIndex returns when nothing is selected.
     */
    public File CF_getFile(int p_index) {
        return arrayListFile.get(p_index);
    }

    /**
     * There is no range check. An index outside the list simply matches no row, so nothing is
     * highlighted.
     */
    public void CF_setSelectedIndex(int p_index) {
        selectedIndex = p_index;
        notifyDataSetChanged();
    }

    public int CF_getSelectedIndex() {
        return selectedIndex;
    }

}
