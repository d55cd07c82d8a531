/*
 * Keeps operations in one flat list grouped by day. A null element is a day header placed before
 * the first operation of each day. The static helpers read this layout by position.
 */
package ru.taltavia.faktura.multibank.model;

import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.util.TimeUtils;

public class OperationsByDate
{
   public static <T extends AdapterOperation> void addOperation(List<T> list, T operation, String date)
   {
      // если операция null, то ничего не делаем
      if (operation == null) return;
      if (list == null) list = new ArrayList<>();

      // берем дату последней операции в листе, если он не пуст
      if (list.size() != 0) date = list.get(list.size() - 1).getDate();

      // если операций не было, или дата новой отличается, добавляем нулл
      if (date == null || !TimeUtils.isSameDay(date, operation.getDate())) list.add(null);

      // Example: [null, A] with A on day 1. Adding B on day 1 gives [null, A, B]. Adding C on day
      // 2 then gives [null, A, B, null, C]. On an empty list, the passed date stands in for the
      // last date.
      list.add(operation);
   }

   public static <T extends AdapterOperation> boolean isOperation(List<T> list, int position)
   {
      return list.get(position) != null;
   }

   public static <T extends AdapterOperation> String getDate(List<T> list, int position)
   {
      // For a header position, returns the date of the operation that follows the null.
      return list.get(position + 1).getDate();
   }

   public static <T extends AdapterOperation> AdapterOperation getOperation(List<T> list, int position)
   {
      return list.get(position);
   }

   public static <T extends AdapterOperation> boolean isLastInBlockOperation(List<T> list, int position)
   {
      // True at the end of the list, or when the next element is a header.
      return position >= list.size() - 1 || list.get(position + 1) == null;
   }

   public static int size(List<AdapterOperation> list)
   {
      if (list == null) return 0;
      return list.size();
   }

   public static boolean isEmpty(List<AdapterOperation> list)
   {
      return list == null || list.isEmpty();
   }
}
