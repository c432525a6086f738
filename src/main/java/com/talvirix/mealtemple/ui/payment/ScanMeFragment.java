/*
 * Requests the user's payee data through ScanMeWs when the view is created, then shows the
 * returned name and renders the whole returned JSON as a QR code bitmap. toQRCode turns the text
 * into a BitMatrix with ZXing and copies it pixel by pixel into a black-and-white Bitmap.
 */
package com.talvirix.mealtemple.ui.payment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvirix.mealtemple.R;
import com.talvirix.mealtemple.api.model.MyQRCode;
import com.talvirix.mealtemple.api.request.ScanMeWs;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the user's own QR code ("scan me"): the payee data from the server, drawn as a QR code
 * that another user's scanner hands to TransferActivity.
 */
public class ScanMeFragment extends BottomSheetDialogFragment {

    /**
     * Width and height in pixels asked of the QR writer; the bitmap takes its size from the matrix
     * the writer returns.
     */
    private static final int QR_SIZE = 512;

    private ImageView qrCodeImage;
    private TextView fullName;
    private View progressBar;

    public static ScanMeFragment newInstance() {
        return new ScanMeFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scan_me, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        qrCodeImage = view.findViewById(R.id.qrCode);
        fullName = view.findViewById(R.id.fullName);
        progressBar = view.findViewById(R.id.progress_loading);
        view.findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());

        new ScanMeWs().getMyQRCode(requireActivity(), new ScanMeWs.ScanMeCallback() {
            @Override
            public void onSuccess(MyQRCode myQRCode, JsonObject jsonObject) {
                // The response may arrive after the sheet was dismissed; without this check
                // getString and the view updates would run on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                fullName.setText(myQRCode.getFullName());
                try {
                    // The full JSON text goes into the code, not only the name, so a scanner
                    // receives every field the server sent.
                    qrCodeImage.setImageBitmap(toQRCode(jsonObject.toString()));
                } catch (WriterException e) {
                    // A WriterException, for example when the text is too long for a QR code,
                    // leaves the image empty and shows a message instead.
                    Toast.makeText(getContext(), getString(R.string.invalid_qr_code), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Bitmap toQRCode(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Encoding as UTF-8 keeps characters outside ISO-8859-1, the QR default, intact in the
        // payload.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: the pixel for column x and row y is at y * width + x, so with
                // width 512 the point (3, 2) lands at index 1027.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
