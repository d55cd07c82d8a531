/*
 * Base for payment orders that carry an id and a form type. Subclasses build them from JSON or a
 * Parcel and supply the template and operation details. In a Parcel the form type is stored by its
 * enum name and restored through Type.getType. getFormFragment maps the type to a screen and
 * passes this order to it under the "order" argument key.
 */
package ru.taltavia.faktura.multibank.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import ru.taltavia.faktura.multibank.api.datadroid.handler.JsonParser;
import ru.taltavia.faktura.multibank.ui.fragment.BudgetFragment;
import ru.taltavia.faktura.multibank.ui.fragment.C2cFragment;
import ru.taltavia.faktura.multibank.ui.fragment.CurrencyTransferFragment;
import ru.taltavia.faktura.multibank.ui.fragment.PayLoanFragment;
import ru.taltavia.faktura.multibank.ui.fragment.ServicePaymentFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferByPhoneFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferDpFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferInnerFragment;
import ru.taltavia.faktura.multibank.ui.fragment.TransferOtherFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.FpsFragment;
import ru.taltavia.faktura.multibank.ui.fragment.fps_organization_fragment.FpsTransferOrganizationFragment;

public abstract class Order implements Parcelable
{
   private long orderId;
   protected Type orderFormType;

   public long getOrderId()
   {
      return orderId;
   }

   public Type getOrderFormType()
   {
      return orderFormType;
   }

   /**
    * An empty or unknown "orderFormType" leaves the type null.
    */
   protected Order(JSONObject data)
   {
      orderId = JsonParser.getNotNullableLong(data, "orderId");
      orderFormType = Type.getType(JsonParser.getNullableString(data, "orderFormType"));
   }

   /**
    * Reads the id and then the type name, matching writeToParcel. A subclass writes its own fields
    * after these and must read them back in the same order after this call.
    */
   protected Order(Parcel in)
   {
      orderId = in.readLong();
      orderFormType = Type.getType(in.readString());
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeLong(orderId);
      // A null type is written as a null string, and getType turns that back into null on read.
      dest.writeString(orderFormType == null ? null : orderFormType.name());
   }

   public Fragment getFormFragment()
   {
      // With no type there is no form, so the result is null.
      Fragment newFragment = orderFormType == null ? null : orderFormType.getFormFragment();

      if (newFragment != null)
      {
         // Any arguments a factory method has already set are kept, and the order is added next to
         // them.
         Bundle args = newFragment.getArguments();
         if (args == null)
         {
            args = new Bundle();
            newFragment.setArguments(args);
         }
         args.putParcelable("order", this);
      }

      return newFragment;
   }

   public abstract long getPfmOperationId();

   public abstract String getTemplateName();

   public abstract String getTemplateIconType();

   public abstract Long getTemplateId();

   public enum Type
   {
      TRANSFER_CUR,
      TRANSFER_OWN_INSIDE_BANK,
      TRANSFER_OWN_OTHER_BANK,
      TRANSFER_OTHER_INSIDE_BANK,
      TRANSFER_OTHER_CARD_INSIDE_BANK,
      TRANSFER_OTHER_PHONE_INSIDE_BANK,
      TRANSFER_OTHER_BANK_ACCOUNT,
      TRANSFER_ORG,
      FPS_TRANSFER_ORG,
      TRANSFER_DP,
      TRANSFER_OTHER_OTHER_BANK_PHONE,
      TRANSFER_OWN_OTHER_BANK_PHONE,
      CARD2CARD_EXTERNAL,
      DEPOSIT_REINFORCEMENT,
      DEPOSIT_WITHDRAWAL,
      DEPOSIT_CONVERSION,
      CREDIT_PAYMENT(false),
      BUDGET,
      BILLING(false),
      BILLING_ITEM1(false),
      BILLING_ITEM2(false),
      BILLING_ITEM3(false),
      BILLING_ITEM4(false),
      BILLING_ITEM5(false),
      BILLING_ITEM6(false),
      BILLING_ITEM7(false),
      BILLING_ITEM8(false),
      BILLING_ITEM9(false),
      BILLING_ITEM10(false),
      FSG_UNKNOWN(false);

      /**
       * True for constants made with the no-argument constructor. False for those passed false,
       * such as CREDIT_PAYMENT and the BILLING constants.
       */
      boolean isTransfer;

      Type()
      {
         isTransfer = true;
      }

      Type(boolean isTransfer)
      {
         this.isTransfer = isTransfer;
      }

      /**
       * Null or empty input gives null. Exact matches against toString, which for these constants
       * is the name, are tried first. Otherwise any string that starts with "BILLING" maps to
       * BILLING, so "BILLING_ITEM11" becomes BILLING while "BILLING_ITEM3" keeps its own constant.
       * Anything else gives null.
       */
      public static Type getType(String s)
      {
         if (TextUtils.isEmpty(s)) return null;

         for (Type type : Type.values())
         {
            if (s.equals(type.toString())) return type;
         }

         if (s.startsWith("BILLING")) return BILLING;

         return null;
      }

      public Fragment getFormFragment()
      {
         // Each call returns a new fragment, and several types share one screen with the type
         // passed in. All billing variants and FSG_UNKNOWN use the service-payment screen.
         switch (this)
         {
            case TRANSFER_OWN_INSIDE_BANK:
            case DEPOSIT_REINFORCEMENT:
            case DEPOSIT_WITHDRAWAL:
            case DEPOSIT_CONVERSION:
               return TransferInnerFragment.newInstance(this);
            case TRANSFER_OWN_OTHER_BANK:
            case TRANSFER_OTHER_INSIDE_BANK:
            case TRANSFER_OTHER_BANK_ACCOUNT:
            case TRANSFER_ORG:
               return TransferOtherFragment.newInstance(this);
            case FPS_TRANSFER_ORG:
               return new FpsTransferOrganizationFragment();
            case TRANSFER_OTHER_PHONE_INSIDE_BANK:
               return new TransferByPhoneFragment();
            case TRANSFER_CUR:
               return new CurrencyTransferFragment();
            case CREDIT_PAYMENT:
               return PayLoanFragment.newInstance(null);
            case BUDGET:
               return new BudgetFragment();
            case TRANSFER_DP:
               return new TransferDpFragment();
            case TRANSFER_OTHER_CARD_INSIDE_BANK:
               return C2cFragment.newInstance(true);
            case CARD2CARD_EXTERNAL:
               return C2cFragment.onlyCardToCard();
            case TRANSFER_OWN_OTHER_BANK_PHONE:
               return FpsFragment.newInstance(true);
            case TRANSFER_OTHER_OTHER_BANK_PHONE:
               return FpsFragment.newInstance(false);
            case BILLING: case FSG_UNKNOWN:
            case BILLING_ITEM1: case BILLING_ITEM2: case BILLING_ITEM3: case BILLING_ITEM4: case BILLING_ITEM5:
            case BILLING_ITEM6: case BILLING_ITEM7: case BILLING_ITEM8: case BILLING_ITEM9: case BILLING_ITEM10:
               return new ServicePaymentFragment();
            // Every current constant has its own case, so this null is reached only by a constant
            // added without one.
            default:
               return null;
         }
      }
   }
}
