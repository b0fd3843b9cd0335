package com.pririto.robotctl.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.pririto.robotctl.R;
import com.pririto.robotctl.update.UpdateManager;
import com.pririto.robotctl.update.UpdateUi;

/** Updates tab: the installed version, a check against the web site and the install of a newer one. */
public class UpdatesFragment extends Fragment {
    @Nullable private UpdateManager.Info pending;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_updates, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle state) {
        TextView status = v.findViewById(R.id.update_status);
        MaterialButton button = v.findViewById(R.id.btn_update);
        String installed = "Robot Controller " + UpdateManager.currentVersion(requireContext());
        Runnable check = () -> {
            button.setEnabled(false);
            status.setText(installed + " · checking…");
            UpdateManager.check(requireContext(), (info, error) -> {
                if (!isAdded()) return;
                button.setEnabled(true);
                pending = info;
                if (error != null) status.setText(installed + " · " + error);
                else if (info == null) status.setText(installed + " · up to date ✓");
                else status.setText(installed + " · " + info.version + " available");
                button.setText(info == null ? "Check for updates" : "⬇ Download & install " + info.version);
            });
        };
        button.setOnClickListener(x -> {
            if (pending != null) UpdateUi.downloadAndInstall(requireActivity(), pending);
            else check.run();
        });
        check.run();
    }
}
