/*
 * Shows a payment-choice dialog and routes the user's choice. Credit card or PayPal starts the
 * matching activity for a result, carrying the payment under IntentData.PAYMENT_DATA. The
 * free-account choice posts a CreateFreeAccount event on the default EventBus. One listener serves
 * all four buttons and dismisses the dialog after any of them. The caller's request code comes
 * back with the result to that activity's onActivityResult.
 */
package com.pelrelix.shok.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.pelrelix.shok.CreditCardPaymentActivity;
import com.pelrelix.shok.PaypalActivity;
import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.PaymentDetail;
import com.pelrelix.shok.event.CreateFreeAccount;

import de.greenrobot.event.EventBus;

public class PaymentUtil {

    public static void doPayment(final Activity context, final PaymentDetail payment, final int request, boolean showFree) {
        View v = View.inflate(context, R.layout.dialog_payment, null);
        View llFree = v.findViewById(R.id.llFreeAccount);
        // With showFree false, the free-account row is removed from the layout rather than just
        // made invisible.
        llFree.setVisibility(showFree ? View.VISIBLE : View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);

        // The dialog is created before the listener so the listener can capture it as a final
        // local and dismiss it.
        final Dialog dialog = builder.create();
        View.OnClickListener payOpt = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel matches no case, so it only reaches the dismiss below.
                switch (v.getId()) {
                case R.id.tvSendViaCredit:
                    Intent intent = new Intent(context, CreditCardPaymentActivity.class);
                    // PaymentDetail must be Parcelable or Serializable for putExtra to accept it.
                    intent.putExtra(IntentData.PAYMENT_DATA, payment);
                    context.startActivityForResult(intent, request);
                    break;
                case R.id.tvSendViaPaypal:
                    Intent i = new Intent(context, PaypalActivity.class);
                    i.putExtra(IntentData.PAYMENT_DATA, payment);
                    context.startActivityForResult(i, request);
                    break;
                case R.id.tvFreeAccount:
                    // Any registered subscriber for CreateFreeAccount handles the request; nothing
                    // is started from here.
                    EventBus.getDefault().post(new CreateFreeAccount());
                    break;
                }
                dialog.dismiss();
            }
        };

        v.findViewById(R.id.tvSendViaCredit).setOnClickListener(payOpt);
        v.findViewById(R.id.tvSendViaPaypal).setOnClickListener(payOpt);
        v.findViewById(R.id.tvFreeAccount).setOnClickListener(payOpt);
        v.findViewById(R.id.tvCancel).setOnClickListener(payOpt);

        dialog.show();
    }

}
