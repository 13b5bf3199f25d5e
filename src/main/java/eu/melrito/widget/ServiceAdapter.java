/*
 * Lists services as rows, each with a text, a progress bar and confirm and delete buttons that
 * call back into the owning fragment. The base ArrayAdapter is given the service list's string
 * values for its count. getView, however, reads text, progress and service objects straight from
 * the ServiceList by position. Each row is inflated anew, and the row and both buttons get the
 * position as their id, so the click handlers can find their service.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.melrito.fragments.ServiceFragment;
import eu.melrito.model.Service;
import eu.melrito.model.ServiceList;

import seven.solution.R;

public class ServiceAdapter extends ArrayAdapter<String> {
    public ServiceList serviceList;
    public Context context;
    public ServiceFragment serviceFragment;

    public ServiceAdapter(ServiceFragment serviceFragment, final int rowResID, ServiceList serviceList) {
        // The fragment must be attached when this runs, because getActivity() is dereferenced for
        // the application context.
        super(serviceFragment.getActivity().getApplicationContext(), rowResID, serviceList.getStringValues());
        this.serviceFragment = serviceFragment;
        this.serviceList = serviceList;
        this.context = serviceFragment.getActivity().getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.service_adapter, parent, false);

        rowView.setId(position);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.service_text_view);
        txtTitle.setText(serviceList.getStringValue(position));

        ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.service_progressBar);
        // A progress of 51 or more swaps in the red drawable, while 50 keeps the layout's default.
        // Since the row is new, no reset is needed.
        if (serviceList.getProgressValue(position) > 50) {
            progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_red));
        }
        progressBar.setProgress(serviceList.getProgressValue(position));

        Button confirmButton = (Button) rowView.findViewById(R.id.service_button_confirm);
        Button deleteButton = (Button) rowView.findViewById(R.id.service_delete_btn);

        // Both buttons carry the row position as their id, and their listeners read it back with
        // v.getId(). The position must therefore index the same service in serviceList.
        confirmButton.setId(position);
        deleteButton.setId(position);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service service = serviceList.getService(v.getId());
                // A type-1 service is confirmed at once with a second argument of 0. Any other
                // type opens the edit dialog for that position instead.
                if (service.getType().intValue() == 1) {
                    serviceFragment.confirmService(service, 0);
                } else {
                    serviceFragment.showEditDialog(v.getId());
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Service service = serviceList.getService(v.getId());
                // Deletion hands the service object itself to the fragment, not its position.
                serviceFragment.deleteService(service);
            }
        });

        return rowView;
    }
}
