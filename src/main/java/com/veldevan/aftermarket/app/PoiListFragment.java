/*
 * Shows the stored place locations in a list and opens the details screen for a new or existing
 * entry. It deletes an entry only after a confirmation dialog. Loading and deleting run on
 * AsyncTasks that use the location DAO from the PNDatabase singleton. Each task field is non-null
 * while its task runs and is cleared in onPostExecute or onCancelled. A delete takes three steps:
 * a row's delete button stores the location and shows the ConfirmDialog, the dialog reports back
 * through onConfirmYesClicked or onConfirmNoClicked with its tag, and a finished delete reloads
 * the list. The list reloads on every start, and both tasks are cancelled on stop.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.dialogs.ConfirmDialog;
import com.veldevan.aftermarket.app.poi.db.PNDatabase;
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;

import java.util.List;

public class PoiListFragment extends Fragment implements View.OnClickListener, ConfirmDialog.Listener {
    /**
     * Used as the fragment-manager tag when the dialog is shown, and compared in both confirm
     * callbacks, so the two uses must stay equal.
     */
    private static final String DLG_DELETE = "DLG_DELETE";
    private ListView mListView;
    /**
     * Holds the location picked for deletion from the delete click until the dialog is answered.
     * It is cleared on "no" and after the delete task finishes.
     */
    private PNLocation mLocationToDelete;

    /**
     * Non-null only while a load is running. invalidateList checks it so that a second load is not
     * started on top of the first.
     */
    private GetPlaceNotificationsTask mGetPlaceNotificationsTask = null;
    private DeletePlaceNotificationTask mDeletePlaceNotificationTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poi_list, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        view.findViewById(R.id.btn_new).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start shows rows added or changed while another screen was in front.
        invalidateList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no adapter,
        // reload or toast is produced after the fragment stops. onCancelled then clears the field.
        if(mDeletePlaceNotificationTask != null) {
            mDeletePlaceNotificationTask.cancel(true);
        }
        if(mGetPlaceNotificationsTask != null) {
            mGetPlaceNotificationsTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_new) {
            // Opens the details screen with no extras. A row click, by contrast, adds a "KEY_ID"
            // extra.
            startActivity(new Intent(getActivity(), PoiDetailsActivity.class));
        }
    }

    @Override
    public void onConfirmYesClicked(String tag) {
        if(DLG_DELETE.equals(tag)) {
            // The task copies the location at this moment, so later changes to mLocationToDelete
            // do not change which row it deletes. With a null location it skips the delete but
            // still reloads and shows the toast.
            mDeletePlaceNotificationTask = new DeletePlaceNotificationTask(mLocationToDelete);
            mDeletePlaceNotificationTask.execute();
        }
    }

    @Override
    public void onConfirmNoClicked(String tag) {
        if(DLG_DELETE.equals(tag)) {
            mLocationToDelete = null;
        }
    }

    public void invalidateList() {
        // A call made while a load is running is dropped, not queued. For example, the reload
        // requested by a finished delete is lost if a load started earlier is still in progress.
        if(mGetPlaceNotificationsTask == null) {
            mGetPlaceNotificationsTask = new GetPlaceNotificationsTask();
            mGetPlaceNotificationsTask.execute();
        }
    }

    private void showDeleteDialog() {
        DialogFragment dialogFragment = ConfirmDialog.newInstance(R.string.dlg_delete_poi_msg);
        // Gives the dialog this fragment as its target. The tag passed to show is the DLG_DELETE
        // value that the callbacks compare against.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getActivity().getSupportFragmentManager(), DLG_DELETE);
    }

    /**
     * Binds each location's name and address into a poi_list_item row. It keeps a ViewHolder in
     * each row's tag so recycled rows skip inflation and view lookup.
     */
    public class POIsAdapter extends ArrayAdapter<PNLocation> {
        private LayoutInflater mLayoutInflater;
        private List<PNLocation> mItems;

        POIsAdapter(Activity activity, List<PNLocation> items) {
            // Passes resource id 0 because getView inflates its own layout and never relies on the
            // ArrayAdapter default.
            super(activity, 0, items);
            mItems = items;
            mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.poi_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The item is reassigned on every bind because the listeners read it at click time. A
            // recycled row therefore always acts on the location it currently shows.
            holder.item = mItems.get(position);
            holder.nameTextView.setText(holder.item.name);
            holder.addressTextView.setText(holder.item.address);
            return convertView;
        }

        /**
         * Created once per inflated row. It caches the row's views and attaches click listeners
         * that stay valid across recycling because they read the item field.
         */
        private class ViewHolder {
            private View rootView;
            private TextView nameTextView;
            private TextView addressTextView;
            private Button deleteButton;
            private PNLocation item;

            ViewHolder(View view) {
                rootView = view;
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PoiDetailsActivity.class);
                        // Sends the row's name, not a numeric id, under the "KEY_ID" extra.
                        intent.putExtra("KEY_ID", item.name);
                        startActivity(intent);
                    }
                });
                nameTextView = (TextView) rootView.findViewById(com.veldevan.surabraJac.R.id.tv_name);
                addressTextView = (TextView) rootView.findViewById(R.id.tv_address);
                deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the choice before the dialog opens, since the dialog callbacks
                        // only receive the tag and read the location from this field.
                        mLocationToDelete = item;
                        showDeleteDialog();
                    }
                });
            }
        }
    }

    private class GetPlaceNotificationsTask extends AsyncTask<Void, Void, List<PNLocation>> {
        @Override
        protected List<PNLocation> doInBackground(Void... voids) {
            // Runs on a worker thread and reads every stored location through the DAO.
            return PNDatabase.getInstance(getActivity()).getLocationDao().getAll();
        }

        @Override
        protected void onPostExecute(List<PNLocation> pnLocations) {
            super.onPostExecute(pnLocations);
            // Cleared before the list is rebuilt so that the next invalidateList call can start a
            // new load.
            mGetPlaceNotificationsTask = null;
            // Each load builds a new adapter around the returned list and replaces the previous
            // one.
            POIsAdapter poisAdapter = new POIsAdapter(getActivity(), pnLocations);
            mListView.setAdapter(poisAdapter);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mGetPlaceNotificationsTask = null;
        }
    }

    private class DeletePlaceNotificationTask extends AsyncTask<Void, Void, Void> {
        private PNLocation mLocation;

        DeletePlaceNotificationTask(PNLocation location) {
            mLocation = location;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(mLocation != null) {
                PNDatabase.getInstance(getActivity()).getLocationDao().delete(mLocation);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clears both fields before reloading so that a later confirmation starts fresh. The
            // reload can still be dropped by invalidateList if a load is already running.
            mDeletePlaceNotificationTask = null;
            mLocationToDelete = null;
            invalidateList();
            Toast.makeText(getContext(), R.string.toast_poi_removed, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mDeletePlaceNotificationTask = null;
        }
    }
}
