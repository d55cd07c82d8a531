// Stand-in for the bank's server (not the bank's real server): the calls of deposits closed, loans, credit and mortgage applications.
package bankserver;

import static bankserver.Bank.DATE;
import static bankserver.Bank.DATE_TIME;
import static bankserver.Bank.INVALID_PARAMETERS;
import static bankserver.Bank.NEWEST_FIRST;
import static bankserver.Bank.PRODUCT_ID;
import static bankserver.Bank.SERVER_MESSAGE;
import static bankserver.Bank.bool;
import static bankserver.Bank.currencyCode;
import static bankserver.Bank.find;
import static bankserver.Bank.requestObject;
import static bankserver.Bank.string;
import static bankserver.Bank.with;

import bankserver.BankServer.BankError;
import bankserver.BankServer.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

final class CreditCalls {
    private final Bank bank;

    private CreditCalls(Bank bank) {
        this.bank = bank;
    }

    static void register(Bank bank) {
        CreditCalls calls = new CreditCalls(bank);
        Bank.Handler ownTransfer = bank.sessionCalls.get("json/transferRequest");
        bank.sessionCalls.put("json/transferRequest", call -> calls.depositTransfer(call, ownTransfer));
        bank.sessionCalls.put("json/depositCloseForm", calls::depositCloseForm);
        bank.sessionCalls.put("json/depositAmountOnClose", calls::depositAmountOnClose);
        bank.sessionCalls.put("json/closeDeposit", calls::closeDeposit);
        bank.sessionCalls.put("json/getLoanSchedule", calls::loanSchedule);
        bank.sessionCalls.put("json/payCredit", calls::payCredit);
        bank.sessionCalls.put("json/getEarlyRepaymentParams", calls::earlyRepaymentParams);
        bank.sessionCalls.put("json/sendEarlyRepayment", calls::sendEarlyRepayment);
        bank.sessionCalls.put("json/getCreditUserForm", calls::creditUserForm);
        bank.sessionCalls.put("json/sendCreditForm", calls::sendCreditForm);
        bank.sessionCalls.put("json/creditApplications", calls::creditApplications);
        bank.sessionCalls.put("json/signCreditApplication", call -> calls.applicationAction(call, "SIGN_DOC"));
        bank.sessionCalls.put("json/cancellationCreditApplication", call -> calls.applicationAction(call, "CANCEL"));
        Bank.Handler productsVariants = bank.sessionCalls.get("json/getCreditProductsVariants");
        bank.sessionCalls.put("json/getCreditProductsVariants", call -> calls.creditProductsVariants(call, productsVariants));
        bank.sessionCalls.put("json/setMainVariant", calls::setMainVariant);
        bank.sessionCalls.put("json/deliveryCreditApplication", calls::deliveryCreditApplication);
        bank.sessionCalls.put("json/deliveryFormCreditApplication", calls::deliveryForm);
        bank.sessionCalls.put("json/receivingCreditOffer", calls::receivingCreditOffer);
        Map<String, String> pageForms = new HashMap<>(); // the application page's form id -> the user it was opened for
        bank.sessionCalls.put("json/getExternalCreditUserForm", call -> calls.externalCreditUserForm(call, pageForms));
        bank.publicCalls.put("json/externalCreditPage", call -> calls.externalCreditPage(call, pageForms));
        Bank.Handler download = bank.sessionCalls.get(BankServer.DOWNLOAD_CALL);
        bank.sessionCalls.put(BankServer.DOWNLOAD_CALL, call -> calls.download(call, download));
    }

    // ---- deposits: topped up and withdrawn by the own-transfer form, closed

    /**
     * Parsed by TransferRequest, as Bank.transferRequest: a transfer from the user's account to a deposit's contract
     * account (paymentForms' DEPOSIT_REINFORCEMENT, if the deposit takes money: "depositIn") or from it to the user's
     * account (DEPOSIT_WITHDRAWAL, "depositOut", down to its "minimumBalance"); other transfers go on to the own transfer.
     */
    JsonElement depositTransfer(Call call, Bank.Handler ownTransfer) throws BankError {
        JsonObject request = requestObject(call);
        JsonObject[] to = contractAccount(string(request, "to"));
        JsonObject[] from = contractAccount(string(request, "from"));
        if (to == null && from == null) {
            return ownTransfer.answer(call);
        }
        bank.checkBank(string(request, "bankID"));
        boolean in = to != null;
        JsonObject[] deposit = in ? to : from;
        JsonObject contract = deposit[1];
        JsonObject actions = contract.getAsJsonObject("actions");
        if (deposit[0].has("closeDateS") || actions == null || !bool(actions, in ? "depositIn" : "depositOut")) {
            throw new BankError(SERVER_MESSAGE, in ? "Вклад «" + string(deposit[0], "productName") + "» не пополняется"
                    : "Снятие со вклада «" + string(deposit[0], "productName") + "» недоступно");
        }
        JsonObject form = bank.paymentForm(in ? "DEPOSIT_REINFORCEMENT" : "DEPOSIT_WITHDRAWAL", null);
        JsonObject account = in ? bank.payer(form, string(request, "from")) : bank.account(string(request, "to"));
        if (!in && !Bank.permitted(account, "creditAvailable")) {
            throw new BankError(SERVER_MESSAGE, "Зачисление на счёт «" + string(account, "name") + "» недоступно");
        } else if (!currencyCode(account).equals(currencyCode(contract.getAsJsonObject("account")))) {
            throw new BankError(SERVER_MESSAGE, "Счёт и вклад в разных валютах: выберите счёт в валюте вклада");
        }
        JsonElement sumValue = request.get("sumFrom") == null || request.get("sumFrom").isJsonNull() ? request.get("sumTo") : request.get("sumFrom");
        BigDecimal sum = Bank.sum(sumValue);
        BigDecimal current = contract.get("currentAmount").getAsBigDecimal();
        if (in && contract.has("maximumCreditAmount") && sum.compareTo(contract.get("maximumCreditAmount").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Сумма пополнения больше допустимой");
        } else if (!in && contract.has("minimumBalance")
                && current.subtract(sum).compareTo(contract.get("minimumBalance").getAsBigDecimal()) < 0) {
            throw new BankError(SERVER_MESSAGE, "На вкладе должно остаться не меньше "
                    + contract.get("minimumBalance").getAsBigDecimal().toPlainString() + " " + string(contract.getAsJsonObject("account").getAsJsonObject("currency"), "shortName"));
        }
        // the contract account as an account with a balance, for the common end of the payments
        JsonObject depositAccount = contract.getAsJsonObject("account").deepCopy();
        depositAccount.addProperty("balance", current);
        JsonObject orderForm = new JsonObject();
        orderForm.add("from", request.get("from"));
        orderForm.add("to", request.get("to"));
        orderForm.addProperty("sum", sum);
        JsonElement answer = in
                ? bank.submit(call, form, orderForm, account, depositAccount, string(bank.user, "name"), string(form, "details"),
                        string(deposit[0], "productName"))
                : bank.submit(call, form, orderForm, depositAccount, account, string(bank.user, "name"), string(form, "details"),
                        Bank.shortName(account));
        contract.add("currentAmount", depositAccount.get("balance"));
        return answer;
    }

    /**
     * Parsed by DepositCloseFormRequest (DepositCloseForm.parse): for each contract account of the deposit
     * ("depositId"), where its money may go: the user's open accounts in its currency ("OWN", ids as the app's
     * product ids); whether the calculator (json/depositAmountOnClose) is offered and whether the term is over.
     */
    JsonElement depositCloseForm(Call call) throws BankError {
        JsonObject deposit = closingDeposit(call.param("depositId"));
        JsonArray accounts = new JsonArray();
        for (JsonElement element : deposit.getAsJsonArray("contractAccounts")) {
            JsonObject contract = element.getAsJsonObject().getAsJsonObject("account");
            JsonArray toAccounts = new JsonArray();
            for (JsonElement own : bank.data.getAsJsonArray("accounts")) {
                JsonObject account = own.getAsJsonObject();
                if (!account.has("closeDateS") && currencyCode(account).equals(currencyCode(contract))
                        && Bank.permitted(account, "creditAvailable")) {
                    toAccounts.add("AC_" + string(account, "id"));
                }
            }
            JsonObject ownBank = new JsonObject();
            ownBank.addProperty("kind", "OWN");
            ownBank.add("toAccounts", toAccounts);
            JsonArray banks = new JsonArray();
            banks.add(ownBank);
            JsonObject account = new JsonObject();
            account.add("currency", contract.get("currency"));
            account.add("number", contract.get("number"));
            account.add("banks", banks);
            accounts.add(account);
        }
        JsonObject answer = with("accounts", accounts);
        answer.addProperty("calcAvailable", true);
        answer.addProperty("expired", !LocalDate.now().isBefore(expiry(deposit)));
        answer.add("agreement", bank.data.getAsJsonObject("productAgreements").get("depositClose"));
        return answer;
    }

    /**
     * Parsed by DepositAmountOnCloseRequest (DepositAmountOnClose.parse): what each contract account of the deposit
     * ("depositId") pays if it is closed on the "date" (today if none): the amount, the interest (from the last
     * payout at the deposit's rate once its term is over; before, recounted from the opening at the term's
     * "earlyCloseRate", less the interest paid), and the total.
     */
    JsonElement depositAmountOnClose(Call call) throws BankError {
        JsonObject deposit = closingDeposit(call.param("depositId"));
        LocalDate date = Bank.dateParam(call, "date");
        if (date == null) {
            date = LocalDate.now();
        } else if (date.isBefore(LocalDate.now())) {
            throw new BankError(SERVER_MESSAGE, "Дата закрытия не может быть раньше сегодняшней");
        }
        JsonArray amounts = new JsonArray();
        for (JsonElement element : deposit.getAsJsonArray("contractAccounts")) {
            JsonObject contract = element.getAsJsonObject();
            BigDecimal amount = contract.get("currentAmount").getAsBigDecimal();
            BigDecimal interest = closingInterest(deposit, contract, date);
            JsonObject line = new JsonObject();
            line.add("currency", contract.getAsJsonObject("account").get("currency"));
            line.addProperty("amount", amount);
            line.addProperty("interest", interest);
            line.addProperty("withholdingTax", BigDecimal.ZERO);
            line.addProperty("total", amount.add(interest));
            amounts.add(line);
        }
        JsonObject answer = with("amounts", amounts);
        answer.addProperty("comment", date.isBefore(expiry(deposit))
                ? "При закрытии до " + expiry(deposit).format(DATE) + " проценты пересчитываются по ставке "
                        + deposit.getAsJsonObject("term").get("earlyCloseRate").getAsBigDecimal().toPlainString().replace('.', ',') + "% годовых"
                : "Срок вклада истёк: проценты выплачиваются полностью");
        return answer;
    }

    /**
     * Parsed by CloseDepositRequest (only the result): the request object {"depositId","reasonId","reasonComment",
     * "accounts":[{"currency","kind","account"}]} (DepositCloseServiceForm): each contract account's total on closing
     * today goes to the user's own account chosen for its currency; the deposit is closed and leaves the user's
     * products.
     */
    JsonElement closeDeposit(Call call) throws BankError {
        JsonObject request = requestObject(call);
        JsonObject deposit = closingDeposit(string(request, "depositId"));
        JsonArray chosen = request.getAsJsonArray("accounts");
        JsonObject[] payees = new JsonObject[deposit.getAsJsonArray("contractAccounts").size()];
        int i = 0;
        for (JsonElement element : deposit.getAsJsonArray("contractAccounts")) {
            String currency = currencyCode(element.getAsJsonObject().getAsJsonObject("account"));
            JsonObject choice = chosen == null ? null : find(chosen, "currency", currency);
            if (choice == null || string(choice, "kind") == null || string(choice, "account") == null) {
                throw new BankError(SERVER_MESSAGE, "Выберите счёт для перевода средств в валюте " + currency);
            } else if (!"OWN".equals(string(choice, "kind"))) {
                throw new BankError(SERVER_MESSAGE, "Средства вклада переводятся только на ваш счёт в банке");
            }
            String to = string(choice, "account");
            JsonObject payee = bank.findAccount(to);
            if (payee == null) {
                payee = find(bank.data.getAsJsonArray("accounts"), "number", to);
            }
            if (payee == null || payee.has("closeDateS") || !currencyCode(payee).equals(currency)
                    || !Bank.permitted(payee, "creditAvailable")) {
                throw new BankError(SERVER_MESSAGE, "Счёт " + to + " не подходит для перевода средств вклада");
            }
            payees[i++] = payee;
        }
        String now = LocalDateTime.now().format(DATE_TIME);
        JsonArray documentAccounts = new JsonArray();
        i = 0;
        for (JsonElement element : deposit.getAsJsonArray("contractAccounts")) {
            JsonObject contract = element.getAsJsonObject();
            BigDecimal total = contract.get("currentAmount").getAsBigDecimal().add(closingInterest(deposit, contract, LocalDate.now()));
            JsonObject payee = payees[i++];
            payee.addProperty("balance", payee.get("balance").getAsBigDecimal().add(total));
            JsonObject credit = bank.operation(payee, null, total, "TRANSFERS", now, "Закрытие вклада «" + string(deposit, "productName") + "»");
            credit.add("payerName", bank.user.get("name"));
            credit.add("payerAccount", contract.getAsJsonObject("account").get("number"));
            contract.addProperty("currentAmount", BigDecimal.ZERO);
            JsonObject documentAccount = new JsonObject();
            documentAccount.add("currency", contract.getAsJsonObject("account").get("currency"));
            documentAccount.add("depositAccountNumber", contract.getAsJsonObject("account").get("number"));
            documentAccount.add("returnAccountNumber", payee.get("number"));
            documentAccount.add("returnBankName", bank.bankInfo.get("name"));
            documentAccounts.add(documentAccount);
        }
        bank.operations.sort(NEWEST_FIRST);
        JsonObject document = new JsonObject();
        document.add("depositName", deposit.get("productName"));
        document.add("period", deposit.getAsJsonObject("term").get("contractPeriod"));
        document.add("depositNumber", deposit.get("number"));
        document.add("depositOpenDate", deposit.get("openDateS"));
        document.addProperty("reason", string(request, "reasonComment") != null ? string(request, "reasonComment")
                : LocalDate.now().isBefore(expiry(deposit)) ? "Досрочное закрытие вклада" : "Окончание срока вклада");
        document.add("accounts", documentAccounts);
        HistoryCalls.addDocument(bank, "DEPOSIT_CLOSE", "Закрытие вклада", document);
        deposit.addProperty("closeDateS", LocalDate.now().format(DATE));
        deposit.addProperty("closeEnabled", false);
        if (request.has("reasonId") && !request.get("reasonId").isJsonNull()) {
            deposit.add("closeReasonId", request.get("reasonId"));
        }
        bank.data.getAsJsonArray("deposits").remove(deposit); // gone from Finances and the main page
        closedDeposits().add(deposit);
        return null;
    }

    // ---- loans: the schedule, paying, early repayment

    /**
     * Parsed by GetLoanScheduleRequest (LoanSchedulePayment.parse of each): {"payments":[..]}, the loan's payments
     * made ("actual") and the plan from its next payment: the annuity (interest on the debt for the month, the rest
     * against the debt) each month until the debt is paid, with the early repayments asked for on their dates.
     */
    JsonElement loanSchedule(Call call) throws BankError {
        JsonObject loan = loan(call.param("loanId"));
        if (!bool(loan, "hasSchedule")) {
            throw new BankError(SERVER_MESSAGE, "График платежей по кредиту недоступен");
        }
        JsonArray payments = new JsonArray();
        for (JsonElement paid : loan.getAsJsonArray("paidPayments")) {
            payments.add(paid);
        }
        JsonObject next = loan.getAsJsonObject("nextPayment");
        BigDecimal debt = loan.getAsJsonObject("outstandingDebt").get("principalAmount").getAsBigDecimal();
        BigDecimal annuity = loan.get("annuity").getAsBigDecimal();
        BigDecimal rate = loan.get("interestRate").getAsBigDecimal();
        LocalDate date = LocalDate.parse(string(next, "dateS"), DATE);
        BigDecimal principal = next.get("principalAmount").getAsBigDecimal();
        BigDecimal interest = next.get("interestAmount").getAsBigDecimal();
        LocalDate maturity = LocalDate.parse(string(loan, "maturityDateS"), DATE);
        for (int month = 0; debt.signum() > 0 && month < 600; month++) {
            LocalDate previous = month == 0 ? LocalDate.MIN : date.minusMonths(1);
            for (JsonElement element : loan.getAsJsonArray("earlyRepayments")) { // on their own dates, before this payment
                JsonObject repayment = element.getAsJsonObject();
                LocalDate on = LocalDate.parse(string(repayment, "dateS"), DATE);
                if (on.isAfter(previous) && !on.isAfter(date) && debt.signum() > 0) {
                    BigDecimal early = repayment.get("amount").getAsBigDecimal().min(debt);
                    debt = debt.subtract(early);
                    JsonObject payment = new JsonObject();
                    payment.addProperty("actual", false);
                    payment.addProperty("dateS", on.format(DATE));
                    payment.addProperty("amount", early);
                    payment.addProperty("principalAmount", early);
                    payment.addProperty("interestAmount", BigDecimal.ZERO);
                    payment.addProperty("earlyRepaymentAmount", early);
                    payment.addProperty("finalBalance", debt);
                    payments.add(payment);
                    if ("AMOUNT".equals(string(repayment, "mode"))) { // the same term, a smaller payment
                        annuity = annuity(debt, rate, Math.max(1, ChronoUnit.MONTHS.between(date, maturity) + 1));
                    }
                }
            }
            if (month > 0 || principal.compareTo(debt) > 0) {
                interest = month > 0 ? debt.multiply(rate).divide(BigDecimal.valueOf(1200), 2, RoundingMode.HALF_UP) : interest;
                principal = annuity.subtract(interest).min(debt);
            }
            if (debt.signum() <= 0) {
                break;
            }
            debt = debt.subtract(principal);
            JsonObject payment = new JsonObject();
            payment.addProperty("actual", false);
            payment.addProperty("dateS", date.format(DATE));
            payment.addProperty("amount", principal.add(interest));
            payment.addProperty("principalAmount", principal);
            payment.addProperty("interestAmount", interest);
            payment.addProperty("finalBalance", debt);
            payments.add(payment);
            date = date.plusMonths(1);
        }
        return with("payments", payments);
    }

    /** The monthly annuity that pays the debt off in the months at the yearly rate (percent). */
    static BigDecimal annuity(BigDecimal debt, BigDecimal rate, long months) {
        double r = rate.doubleValue() / 1200;
        return BigDecimal.valueOf(debt.doubleValue() * r / (1 - Math.pow(1 + r, -months))).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Parsed by PayCreditRequest (PayRequest: CompletedOperation): the loan ("loanId") paid from the user's account
     * ("from") with the "amount": the debt's interest first, then its principal, go down by it, as the next payment
     * does; once that is paid, the next one is the annuity a month later. See Bank.submit.
     */
    JsonElement payCredit(Call call) throws BankError {
        JsonObject loan = loan(call.param("loanId"));
        if (!bool(loan.getAsJsonObject("actions"), "canPay")) {
            throw new BankError(SERVER_MESSAGE, "Кредит нельзя оплатить в мобильном банке");
        }
        JsonObject form = bank.paymentForm("CREDIT_PAYMENT", null);
        JsonObject payer = bank.payer(form, call.param("from"));
        if (!currencyCode(payer).equals(currencyCode(loan))) {
            throw new BankError(SERVER_MESSAGE, "Выберите счёт в валюте кредита");
        }
        BigDecimal sum = Bank.sum(new JsonPrimitive(call.param("amount") == null ? "" : call.param("amount")));
        JsonObject debt = loan.getAsJsonObject("outstandingDebt");
        if (sum.compareTo(debt.get("amount").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Сумма больше задолженности по кредиту");
        }
        if (call.requestObject == null) { // the payment's own parameters, as Bank.submit reads them
            call.requestObject = new JsonObject();
            for (String key : new String[]{"templateName", "templateId", "pfmCategory", "commissionType"}) {
                if (call.param(key) != null) {
                    call.requestObject.addProperty(key, call.param(key));
                }
            }
        }
        JsonObject orderForm = new JsonObject();
        orderForm.addProperty("from", call.param("from"));
        orderForm.addProperty("sum", sum);
        BigDecimal before = payer.get("balance").getAsBigDecimal();
        JsonElement answer = bank.submit(call, form, orderForm, payer, null, string(bank.bankInfo, "fullName"),
                string(form, "details") + " " + string(loan, "displayNumber"), string(loan, "productName"));
        if (payer.get("balance").getAsBigDecimal().compareTo(before) < 0) { // paid, not a template or commission only
            repay(loan, sum, LocalDate.now());
        }
        return answer;
    }

    /** The loan's debt and next payment after the sum is paid on the date, recorded among its payments made. */
    static void repay(JsonObject loan, BigDecimal sum, LocalDate date) {
        JsonObject debt = loan.getAsJsonObject("outstandingDebt");
        BigDecimal interest = debt.get("interestAmount").getAsBigDecimal().min(sum);
        BigDecimal principal = sum.subtract(interest);
        debt.addProperty("interestAmount", debt.get("interestAmount").getAsBigDecimal().subtract(interest));
        debt.addProperty("principalAmount", debt.get("principalAmount").getAsBigDecimal().subtract(principal));
        debt.addProperty("amount", debt.get("amount").getAsBigDecimal().subtract(sum));
        JsonObject next = loan.getAsJsonObject("nextPayment");
        BigDecimal left = next.get("amount").getAsBigDecimal().subtract(sum);
        if (left.signum() > 0) {
            BigDecimal nextInterest = next.get("interestAmount").getAsBigDecimal().subtract(interest).max(BigDecimal.ZERO);
            next.addProperty("amount", left);
            next.addProperty("interestAmount", nextInterest);
            next.addProperty("principalAmount", left.subtract(nextInterest));
        } else { // the next month's annuity
            BigDecimal rest = debt.get("principalAmount").getAsBigDecimal();
            BigDecimal monthInterest = rest.multiply(loan.get("interestRate").getAsBigDecimal())
                    .divide(BigDecimal.valueOf(1200), 2, RoundingMode.HALF_UP);
            BigDecimal amount = loan.get("annuity").getAsBigDecimal().min(rest.add(monthInterest));
            next.addProperty("dateS", LocalDate.parse(string(next, "dateS"), DATE).plusMonths(1).format(DATE));
            next.addProperty("amount", amount);
            next.addProperty("interestAmount", monthInterest);
            next.addProperty("principalAmount", amount.subtract(monthInterest));
        }
        JsonObject paid = new JsonObject();
        paid.addProperty("actual", true);
        paid.addProperty("dateS", date.format(DATE));
        paid.addProperty("amount", sum);
        paid.addProperty("principalAmount", principal);
        paid.addProperty("interestAmount", interest);
        paid.add("finalBalance", debt.get("principalAmount"));
        loan.getAsJsonArray("paidPayments").add(paid);
    }

    /**
     * Parsed by GetEarlyRepaymentParamsRequest (EarlyRepaymentParams.parse): the partial repayment (from the loan's
     * "earlyRepayment" minAmount to the principal, on a day from tomorrow to the next payment's) and the full one (the
     * whole debt, on the next payment's day), each on the date asked ("onDate") if it is one of them; what a partial
     * one lowers ("mode": ANY, the payment or the term).
     */
    JsonElement earlyRepaymentParams(Call call) throws BankError {
        JsonObject loan = earlyRepaidLoan(call.param("loanId"));
        LocalDate onDate = Bank.dateParam(call, "onDate");
        JsonObject terms = loan.getAsJsonObject("earlyRepayment");
        JsonObject debt = loan.getAsJsonObject("outstandingDebt");
        LocalDate first = LocalDate.now().plusDays(1);
        LocalDate last = LocalDate.parse(string(loan.getAsJsonObject("nextPayment"), "dateS"), DATE);
        JsonObject partial = new JsonObject();
        partial.add("minAmount", terms.get("minAmount"));
        partial.add("maxAmount", debt.get("principalAmount"));
        partial.add("currentAmount", terms.get("minAmount"));
        partial.addProperty("minPaymentDate", first.format(DATE));
        partial.addProperty("maxPaymentDate", last.format(DATE));
        partial.addProperty("nextPaymentDate", (onDate != null && !onDate.isBefore(first) && !onDate.isAfter(last) ? onDate : first).format(DATE));
        partial.addProperty("dateCanBeChanged", true);
        partial.add("comment", terms.get("partialComment"));
        JsonObject full = new JsonObject();
        full.add("minAmount", debt.get("amount"));
        full.add("maxAmount", debt.get("amount"));
        full.add("currentAmount", debt.get("amount"));
        full.addProperty("nextPaymentDate", last.format(DATE));
        full.addProperty("dateCanBeChanged", false);
        full.add("comment", terms.get("fullComment"));
        JsonObject answer = new JsonObject();
        answer.add("partialRepayment", bool(loan.getAsJsonObject("actions"), "canEarlyRepayment") ? partial : null);
        answer.add("fullRepayment", bool(loan.getAsJsonObject("actions"), "canEarlyFullRepayment") ? full : null);
        answer.addProperty("mode", "ANY");
        return answer;
    }

    /**
     * Parsed by SendEarlyRepaymentRequest (only the result): the application for an early repayment of the loan
     * ("loanId"): "full" (the whole debt) or the "amount" within the partial repayment's limits, on the date
     * ("onDate") they allow; it is recorded on the loan, whose schedule shows it on that date.
     */
    JsonElement sendEarlyRepayment(Call call) throws BankError {
        JsonObject loan = earlyRepaidLoan(call.param("loanId"));
        boolean full = Boolean.parseBoolean(call.param("full"));
        JsonObject debt = loan.getAsJsonObject("outstandingDebt");
        JsonObject actions = loan.getAsJsonObject("actions");
        LocalDate first = LocalDate.now().plusDays(1);
        LocalDate last = LocalDate.parse(string(loan.getAsJsonObject("nextPayment"), "dateS"), DATE);
        LocalDate onDate = full ? last : Bank.dateParam(call, "onDate");
        BigDecimal amount;
        if (full ? !bool(actions, "canEarlyFullRepayment") : !bool(actions, "canEarlyRepayment")) {
            throw new BankError(SERVER_MESSAGE, full ? "Полное досрочное погашение недоступно" : "Частичное досрочное погашение недоступно");
        } else if (full) {
            amount = debt.get("amount").getAsBigDecimal();
        } else {
            amount = Bank.sum(call.param("amount") == null ? null : new JsonPrimitive(call.param("amount")));
            if (amount.compareTo(loan.getAsJsonObject("earlyRepayment").get("minAmount").getAsBigDecimal()) < 0
                    || amount.compareTo(debt.get("principalAmount").getAsBigDecimal()) > 0) {
                throw new BankError(SERVER_MESSAGE, "Сумма досрочного погашения — от "
                        + loan.getAsJsonObject("earlyRepayment").get("minAmount").getAsBigDecimal().toPlainString()
                        + " до " + debt.get("principalAmount").getAsBigDecimal().toPlainString());
            } else if (onDate == null || onDate.isBefore(first) || onDate.isAfter(last)) {
                throw new BankError(SERVER_MESSAGE, "Дата погашения — с " + first.format(DATE) + " по " + last.format(DATE));
            } else if (call.param("mode") != null && !java.util.List.of("ANY", "AMOUNT", "TERM").contains(call.param("mode"))) {
                throw new BankError(INVALID_PARAMETERS, "Неизвестный режим " + call.param("mode"));
            }
        }
        JsonObject repayment = new JsonObject();
        repayment.addProperty("id", Bank.nextId(loan.getAsJsonArray("earlyRepayments"), "id"));
        repayment.addProperty("dateS", onDate.format(DATE));
        repayment.addProperty("amount", amount);
        repayment.addProperty("full", full);
        if (call.param("mode") != null) {
            repayment.addProperty("mode", call.param("mode"));
        }
        loan.getAsJsonArray("earlyRepayments").add(repayment);
        JsonObject document = new JsonObject();
        document.add("loanName", loan.get("productName"));
        document.addProperty("loanEarlyRepaymentType", full ? "FULL" : "PARTIAL");
        document.add("loanNumber", loan.get("displayNumber"));
        document.add("loanOpenDate", loan.get("openDateS"));
        document.addProperty("amount", amount);
        document.add("currency", loan.get("currency"));
        document.addProperty("comment", "Погашение " + onDate.format(DATE));
        if (call.param("mode") != null) {
            document.addProperty("rescheduledDecreaseMode", call.param("mode"));
        }
        HistoryCalls.addDocument(bank, "LOAN_EARLY_REPAY", "Досрочное погашение кредита", document);
        return null;
    }

    JsonObject earlyRepaidLoan(String id) throws BankError {
        if (!bool(bank.bankInfo.getAsJsonObject("settings"), "allowEarlyRepayment")) {
            throw new BankError(SERVER_MESSAGE, "Досрочное погашение в мобильном банке недоступно");
        }
        JsonObject loan = loan(id);
        if (!bool(loan.getAsJsonObject("actions"), "canEarlyRepayment") && !bool(loan.getAsJsonObject("actions"), "canEarlyFullRepayment")) {
            throw new BankError(SERVER_MESSAGE, "Досрочное погашение кредита недоступно");
        }
        return loan;
    }

    /** The user's open loan of the id, with the lists the stand-in keeps on it. */
    JsonObject loan(String id) throws BankError {
        JsonObject loan = id == null ? null : find(bank.data.getAsJsonArray("loans"), "id", id);
        if (loan == null || loan.has("closeDateS")) {
            throw new BankError(INVALID_PARAMETERS, "Кредит " + id + " не найден");
        }
        for (String list : new String[]{"paidPayments", "earlyRepayments"}) {
            if (!loan.has(list)) {
                loan.add(list, new JsonArray());
            }
        }
        return loan;
    }

    // ---- credit and mortgage applications: sent, decided by the bank, signed or cancelled

    /**
     * Parsed by CreditUserFormRequest (CreditUserForm): the questionnaire of an application for the credit product
     * ("productId", or the pre-approved offer "pprId") that has one: bank.json's "creditUserForm", its steps'
     * fields ({"code","value"}) holding what the bank knows of the user (the answers last sent with it), and the
     * choices of economy sector, position and relation degree ({"values":[{"code","value"}]}).
     */
    JsonElement creditUserForm(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject product = call.param("pprId") != null
                ? find(bank.data.getAsJsonArray("creditProducts"), "pprId", call.param("pprId"))
                : find(bank.data.getAsJsonArray("creditProducts"), "id", call.param("productId"));
        if (product == null) {
            throw new BankError(SERVER_MESSAGE, "Кредитный продукт не найден");
        } else if (bool(product, "withoutForm")) {
            throw new BankError(SERVER_MESSAGE, "Заявка на «" + string(product, "name") + "» подаётся без анкеты");
        }
        return bank.data.getAsJsonObject("creditUserForm");
    }

    /**
     * Parsed by SendCreditFormRequest (only the result): the request object {"productId" or "pprId", "amount",
     * "term":{"duration","type"}, "insurance", "withoutForm", "phoneNumber", and the questionnaire's steps}: an
     * application for the credit product within its amounts and periods, sent to the bank ("PROCESSED").
     */
    JsonElement sendCreditForm(Call call) throws BankError {
        JsonObject request = requestObject(call);
        bank.checkBank(call);
        if (!bool(bank.bankInfo.getAsJsonObject("settings"), "openCreditEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Оформление кредитов в мобильном банке недоступно");
        }
        JsonObject offered = string(request, "pprId") == null ? null
                : find(bank.data.getAsJsonArray("creditApplications"), "id", string(request, "productId"));
        if (offered != null && string(request, "pprId").equals(string(offered, "pprId"))) {
            return takeOffer(request, offered);
        }
        JsonObject product = string(request, "pprId") != null
                ? find(bank.data.getAsJsonArray("creditProducts"), "pprId", string(request, "pprId"))
                : find(bank.data.getAsJsonArray("creditProducts"), "id", string(request, "productId"));
        if (product == null) {
            throw new BankError(SERVER_MESSAGE, "Кредитный продукт не найден");
        }
        BigDecimal amount = product.has("pprAmount") && (!request.has("amount") || request.get("amount").isJsonNull()) ? product.get("pprAmount").getAsBigDecimal()
                : Bank.sum(request.get("amount"));
        if (amount.compareTo(product.get("minAmount").getAsBigDecimal()) < 0 || amount.compareTo(product.get("maxAmount").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Сумма кредита — от " + product.get("minAmount").getAsBigDecimal().toPlainString()
                    + " до " + product.get("maxAmount").getAsBigDecimal().toPlainString());
        }
        JsonObject term = request.has("term") && request.get("term").isJsonObject() ? request.getAsJsonObject("term") : null;
        JsonObject period = null;
        for (JsonElement element : product.getAsJsonArray("periods")) {
            JsonObject p = element.getAsJsonObject();
            if (term != null && term.has("duration") && string(term, "type") != null
                    && p.get("duration").getAsDouble() == term.get("duration").getAsDouble() && string(p, "type").equals(string(term, "type"))) {
                period = p;
            }
        }
        if (period == null && product.getAsJsonArray("periods").size() == 1) {
            period = product.getAsJsonArray("periods").get(0).getAsJsonObject();
        } else if (period == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите срок кредита");
        }
        if (bool(request, "withoutForm") && (string(request, "phoneNumber") == null || string(request, "phoneNumber").replaceAll("\\D", "").length() < 10)) {
            throw new BankError(SERVER_MESSAGE, "Укажите телефон для связи");
        }
        if (!bool(request, "withoutForm")) {
            answerQuestionnaire(request);
        }
        addApplication(product, period, amount, bool(request, "insurance"));
        return null;
    }

    /** A new application for the product, of that term and amount, that the bank is to decide on. */
    JsonObject addApplication(JsonObject product, JsonObject period, BigDecimal amount, boolean insurance) {
        JsonArray applications = bank.data.getAsJsonArray("creditApplications");
        JsonObject application = new JsonObject();
        application.addProperty("id", Bank.nextId(applications, "id"));
        application.add("productId", product.get("id"));
        application.add("productName", product.get("name"));
        application.addProperty("date", LocalDate.now().format(DATE));
        application.addProperty("requestedPeriod", period.get("duration").getAsInt() + ("YEAR".equals(string(period, "type")) ? " г." : " мес."));
        application.addProperty("amount", amount);
        application.add("currency", bank.data.getAsJsonObject("currencies").get(currencyCode(product)));
        application.addProperty("insurance", insurance);
        if (product.has("pprId")) {
            application.add("pprId", product.get("pprId"));
        }
        application.add("state", state("PROCESSED", "На рассмотрении", "Решение будет принято в течение двух дней"));
        JsonArray actions = new JsonArray();
        actions.add("CANCEL");
        application.add("actions", actions);
        applications.add(application);
        return application;
    }

    // ---- the bank's external application page (bank settings' creditFormMode EXTERNAL)

    /**
     * Parsed by GetCreditProductsUrlRequest: the "url" of the bank's application page (bank.json's
     * externalCreditForm.url) that the app opens in its WebView instead of its own product form, where the bank takes
     * its applications on its own page (creditFormMode EXTERNAL). The page is opened for the session's user with a
     * form id of its own.
     */
    JsonElement externalCreditUserForm(Call call, Map<String, String> pageForms) throws BankError {
        bank.checkBank(call);
        JsonObject settings = bank.bankInfo.getAsJsonObject("settings");
        if (!bool(settings, "openCreditEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Оформление кредитов в мобильном банке недоступно");
        } else if (!"EXTERNAL".equals(string(settings, "creditFormMode"))) {
            throw new BankError(SERVER_MESSAGE, "Заявка на кредит оформляется в приложении");
        }
        String form = Bank.newId();
        pageForms.put(form, string(bank.user, "userId"));
        return with("url", new JsonPrimitive(string(bank.data.getAsJsonObject("externalCreditForm"), "url")
                + "?form=" + form + "&bankId=" + string(bank.bankInfo, "id")));
    }

    /**
     * The bank's application page (json/externalCreditPage?form=..): opened, it shows the user's name and the
     * credits offered there (externalCreditForm.products: creditProducts' ids) with their sums and terms; sent with
     * the credit's "productId", "amount", "months" (a term of the product), the "phone" to call back and "agree"
     * (the agreement accepted), it records the application, as json/sendCreditForm does, once per page opened.
     */
    JsonElement externalCreditPage(Call call, Map<String, String> pageForms) throws BankError {
        if (!pageForms.containsKey(Bank.text(call.param("form")))) {
            throw new BankError(SERVER_MESSAGE, "Страница заявки устарела: откройте её из приложения");
        }
        JsonArray offered = new JsonArray();
        for (JsonElement id : bank.data.getAsJsonObject("externalCreditForm").getAsJsonArray("products")) {
            offered.add(find(bank.data.getAsJsonArray("creditProducts"), "id", id.getAsString()));
        }
        if (call.param("productId") == null) {
            JsonObject page = with("name", bank.user.get("name"));
            page.add("products", offered);
            return page;
        }
        JsonObject product = find(offered, "id", call.param("productId"));
        if (product == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите кредит");
        }
        BigDecimal amount = Bank.sum(call.param("amount") == null ? null : new JsonPrimitive(call.param("amount")));
        if (amount.compareTo(product.get("minAmount").getAsBigDecimal()) < 0 || amount.compareTo(product.get("maxAmount").getAsBigDecimal()) > 0) {
            throw new BankError(SERVER_MESSAGE, "Сумма кредита — от " + product.get("minAmount").getAsBigDecimal().toPlainString()
                    + " до " + product.get("maxAmount").getAsBigDecimal().toPlainString());
        }
        JsonObject period = null;
        for (JsonElement element : product.getAsJsonArray("periods")) {
            JsonObject p = element.getAsJsonObject();
            int months = p.get("duration").getAsInt() * ("YEAR".equals(string(p, "type")) ? 12 : 1);
            if (String.valueOf(months).equals(call.param("months"))) {
                period = p;
            }
        }
        if (period == null) {
            throw new BankError(SERVER_MESSAGE, "Выберите срок кредита");
        } else if (Bank.text(call.param("phone")).replaceAll("\\D", "").length() < 10) {
            throw new BankError(SERVER_MESSAGE, "Укажите телефон для связи");
        } else if (!Boolean.parseBoolean(call.param("agree"))) {
            throw new BankError(SERVER_MESSAGE, "Примите условия кредитования");
        }
        pageForms.remove(call.param("form"));
        JsonObject application = addApplication(product, period, amount, false);
        JsonObject sent = with("applicationId", application.get("id"));
        sent.addProperty("message", "Заявка №" + string(application, "id") + " отправлена: банк позвонит по телефону " + call.param("phone"));
        return sent;
    }

    /**
     * The questionnaire sent for the main variant of a pre-approved offer's application (the request's "productId"):
     * its amount and term, every field answered; the credit is then issued as json/deliveryCreditApplication does.
     */
    JsonElement takeOffer(JsonObject request, JsonObject application) throws BankError {
        JsonObject variant = mainVariant(choosingApplication(string(application, "id")));
        JsonObject term = request.has("term") && request.get("term").isJsonObject() ? request.getAsJsonObject("term") : new JsonObject();
        if (Bank.sum(request.get("amount")).compareTo(variant.getAsJsonObject("decisionInfo").get("amount").getAsBigDecimal()) != 0
                || !term.has("duration") || term.get("duration").getAsDouble() != variant.get("months").getAsDouble()) {
            throw new BankError(SERVER_MESSAGE, "Сумма и срок кредита — как в выбранном предложении");
        }
        answerQuestionnaire(request);
        issueCredit(application, variant);
        return null;
    }

    /**
     * The questionnaire's steps of an application (personalInfo, addressInfo, workInfo, otherInfo: a field each, as
     * {"code","value"}, an address as its parts down to the house): each field of bank.json's "creditUserForm" must be
     * answered; the answers are kept there.
     */
    void answerQuestionnaire(JsonObject request) throws BankError {
        JsonObject form = bank.data.getAsJsonObject("creditUserForm");
        JsonObject answers = new JsonObject();
        for (String step : new String[]{"personalInfo", "addressInfo", "workInfo", "otherInfo"}) {
            JsonObject sent = request.has(step) && request.get(step).isJsonObject() ? request.getAsJsonObject(step) : new JsonObject();
            for (String field : form.getAsJsonObject(step).keySet()) {
                JsonElement answer = sent.get(field);
                if (answer == null || !answer.isJsonObject() || (string(answer.getAsJsonObject(), "value") == null
                        && string(answer.getAsJsonObject(), "code") == null && !answer.getAsJsonObject().has("house"))) {
                    throw new BankError(SERVER_MESSAGE, "Заполните анкету: не указано поле " + field);
                }
            }
            answers.add(step, sent);
        }
        for (String step : answers.keySet()) {
            for (String field : form.getAsJsonObject(step).keySet()) {
                JsonObject kept = form.getAsJsonObject(step).getAsJsonObject(field);
                for (String key : new String[]{"code", "value", "region", "city", "street", "house", "building", "flat"}) {
                    if (answers.getAsJsonObject(step).getAsJsonObject(field).has(key)) {
                        kept.add(key, answers.getAsJsonObject(step).getAsJsonObject(field).get(key));
                    }
                }
            }
        }
    }

    /**
     * Parsed by CreditApplicationsRequest (CreditApplication.parse of each): {"creditRequests":[..]}, the user's
     * applications, newest first. An application sent is decided when the user next looks at them: approved within
     * the product's "approvedAmount" (DOC_SIGN, with the bank's decision to sign), else refused (FAILED).
     */
    JsonElement creditApplications(Call call) throws BankError {
        bank.checkBank(call);
        JsonArray all = bank.data.getAsJsonArray("creditApplications");
        JsonArray applications = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject application = all.get(i).getAsJsonObject();
            decide(application);
            applications.add(application);
        }
        return with("creditRequests", applications);
    }

    /**
     * Parsed by CreditProductsVariantsRequest (CreditVariantsTO.parse): while the user has applications approved with
     * variants to choose from (decided now, as by json/creditApplications), those applications, newest first, and no
     * products; else the products and applications as Bank.creditProducts answers them.
     */
    JsonElement creditProductsVariants(Call call, Bank.Handler products) throws BankError {
        bank.checkBank(call);
        JsonArray all = bank.data.getAsJsonArray("creditApplications");
        JsonArray choosing = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject application = all.get(i).getAsJsonObject();
            decide(application);
            if (choosingVariant(application)) {
                choosing.add(application);
            }
        }
        if (choosing.size() == 0) {
            return products.answer(call);
        }
        JsonObject answer = with("creditApplications", choosing);
        answer.add("agreement", bank.data.getAsJsonObject("productAgreements").get("credit"));
        return answer;
    }

    /** An application approved with variants, none of them taken yet. */
    static boolean choosingVariant(JsonObject application) {
        return application.has("creditVariant") && "DOC_SIGN".equals(string(application.getAsJsonObject("state"), "code"));
    }

    /**
     * Parsed by SetMainVariantRequest (only the result): the variant ("variantId") of the application ("id") approved
     * with variants becomes its main one: the application's decision (amount, term, rates) is the variant's.
     */
    JsonElement setMainVariant(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject application = choosingApplication(call.param("id"));
        JsonObject chosen = find(application.getAsJsonArray("creditVariant"), "variantId", call.param("variantId"));
        if (chosen == null) {
            throw new BankError(INVALID_PARAMETERS, "Вариант " + call.param("variantId") + " заявки " + call.param("id") + " не найден");
        }
        for (JsonElement variant : application.getAsJsonArray("creditVariant")) {
            variant.getAsJsonObject().addProperty("mainDecision", variant == chosen);
        }
        application.add("decisionInfo", chosen.get("decisionInfo"));
        application.add("card", chosen.get("card"));
        return null;
    }

    /**
     * Parsed by SetMainCreditVariantRequest (MainCreditVariant.parse): the bank's offer of the variant ("variantId") of a
     * pre-approved offer's application ("id") approved with variants: its amount, its term ({"duration","type"}), the
     * description and the agreement; its questionnaire then takes it (json/sendCreditForm).
     */
    JsonElement receivingCreditOffer(Call call) throws BankError {
        bank.checkBank(call);
        JsonObject application = choosingApplication(call.param("id"));
        if (string(application, "pprId") == null) {
            throw new BankError(SERVER_MESSAGE, "Заявка " + call.param("id") + " — не предодобренное предложение");
        }
        JsonObject variant = find(application.getAsJsonArray("creditVariant"), "variantId", call.param("variantId"));
        if (variant == null) {
            throw new BankError(INVALID_PARAMETERS, "Вариант " + call.param("variantId") + " заявки " + call.param("id") + " не найден");
        }
        JsonObject decision = variant.getAsJsonObject("decisionInfo");
        JsonObject period = new JsonObject();
        period.add("duration", variant.get("months"));
        period.addProperty("type", "MONTH");
        JsonObject answer = new JsonObject();
        answer.add("amount", decision.get("amount"));
        answer.add("period", period);
        answer.addProperty("description", string(variant, "productName") + ": ставка "
                + decision.getAsJsonArray("interestRates").get(0).getAsJsonObject().get("value").getAsString()
                + ", ежемесячный платёж " + variant.get("monthlyPayment").getAsBigDecimal().toPlainString() + " руб.");
        answer.add("agreement", bank.data.getAsJsonObject("productAgreements").get("credit"));
        answer.addProperty("insuranceText", "Страхование жизни и здоровья по желанию");
        return answer;
    }

    /**
     * Parsed by CreditApplicationActonRequest.getForm (CreditDeliveryFormApplication): how a credit card is received:
     * at an office (the towns of the bank's offices) or by mail (to the user's registration address).
     */
    JsonElement deliveryForm(Call call) throws BankError {
        bank.checkBank(call);
        JsonArray modes = new JsonArray();
        modes.add("FILIAL");
        modes.add("ADDRESS");
        JsonArray cities = new JsonArray();
        for (JsonElement office : bank.data.getAsJsonArray("offices")) {
            JsonPrimitive city = new JsonPrimitive(ProductCalls.city(office.getAsJsonObject()));
            if (!cities.contains(city)) {
                cities.add(city);
            }
        }
        JsonObject answer = with("deliveryModes", modes);
        answer.add("cities", cities);
        answer.add("address", bank.data.getAsJsonObject("creditUserForm").getAsJsonObject("addressInfo").get("permanentRegAddr"));
        return answer;
    }

    /**
     * Parsed by DeliveryCreditApplicationRequest (only the result): the request object {"applicationId", "card",
     * "filialId", "deliveryAddress"}: the credit of the application's main variant is taken: a credit card is sent
     * to the office ("filialId") or the address chosen; else the amount is credited to the user's current account and
     * the loan opens in Finances.
     */
    JsonElement deliveryCreditApplication(Call call) throws BankError {
        JsonObject request = requestObject(call);
        bank.checkBank(string(request, "bankId"));
        JsonObject application = choosingApplication(string(request, "applicationId"));
        JsonObject variant = mainVariant(application);
        if (bool(variant, "card")) {
            return deliverCard(request, application);
        }
        issueCredit(application, variant);
        return null;
    }

    /** The main one of an application's variants. */
    static JsonObject mainVariant(JsonObject application) {
        JsonObject variant = null;
        for (JsonElement element : application.getAsJsonArray("creditVariant")) {
            if (bool(element.getAsJsonObject(), "mainDecision")) {
                variant = element.getAsJsonObject();
            }
        }
        return variant;
    }

    /** The credit of the variant issued: its amount on the user's current account, the loan in Finances. */
    void issueCredit(JsonObject application, JsonObject variant) throws BankError {
        JsonObject decision = variant.getAsJsonObject("decisionInfo");
        BigDecimal amount = decision.get("amount").getAsBigDecimal();
        String currency = currencyCode(decision);
        JsonObject account = null;
        for (JsonElement element : bank.data.getAsJsonArray("accounts")) {
            JsonObject own = element.getAsJsonObject();
            if (account == null && !own.has("closeDateS") && currencyCode(own).equals(currency) && Bank.permitted(own, "canPay")
                    && Bank.permitted(own, "creditAvailable")) {
                account = own;
            }
        }
        if (account == null) {
            throw new BankError(SERVER_MESSAGE, "Для зачисления кредита нужен текущий счёт в валюте кредита");
        }
        JsonArray loans = bank.data.getAsJsonArray("loans");
        long id = Bank.nextId(loans, "id");
        int months = variant.get("months").getAsInt();
        BigDecimal rate = variant.get("rate").getAsBigDecimal();
        BigDecimal annuity = annuity(amount, rate, months);
        BigDecimal interest = amount.multiply(rate).divide(BigDecimal.valueOf(1200), 2, RoundingMode.HALF_UP);
        JsonObject loan = new JsonObject();
        loan.addProperty("id", id);
        loan.add("productName", variant.get("productName"));
        loan.addProperty("displayNumber", "КД-" + id + "/" + LocalDate.now().getYear());
        loan.addProperty("openDateS", LocalDate.now().format(DATE));
        loan.add("loaner", bank.user.get("name"));
        loan.add("currency", decision.get("currency"));
        loan.addProperty("loanPurpose", "На любые цели");
        loan.addProperty("amount", amount);
        loan.addProperty("annuity", annuity);
        loan.add("interestRate", variant.get("rate"));
        loan.addProperty("maturityDateS", LocalDate.now().plusMonths(months).format(DATE));
        JsonObject debt = new JsonObject();
        debt.addProperty("amount", amount);
        debt.addProperty("principalAmount", amount);
        debt.addProperty("interestAmount", BigDecimal.ZERO);
        loan.add("outstandingDebt", debt);
        JsonObject next = new JsonObject();
        next.addProperty("dateS", LocalDate.now().plusMonths(1).format(DATE));
        next.addProperty("amount", annuity);
        next.addProperty("principalAmount", annuity.subtract(interest));
        next.addProperty("interestAmount", interest);
        loan.add("nextPayment", next);
        loan.addProperty("hasSchedule", true);
        loan.add("repayAccountId", account.get("id"));
        loan.add("repayAccount", account.get("number"));
        loan.add("repayAccountCurrency", account.get("currency"));
        loan.add("repayBankId", account.get("bankId"));
        loan.add("repayPayeeName", bank.user.get("name"));
        loan.add("paidPayments", new JsonArray());
        JsonObject actions = new JsonObject();
        actions.addProperty("canPay", true);
        loan.add("actions", actions);
        loans.add(loan);
        account.addProperty("balance", account.get("balance").getAsBigDecimal().add(amount));
        bank.operation(account, null, amount, "TRANSFERS", LocalDateTime.now().format(DATE_TIME),
                "Выдача кредита по договору " + string(loan, "displayNumber"));
        bank.operations.sort(NEWEST_FIRST);
        application.add("state", state("SUCCESSES", "Кредит выдан", "Деньги зачислены на счёт «" + string(account, "name") + "»"));
        application.add("actions", new JsonArray());
    }

    /** The credit card of the application's main variant ordered to the office or the address of the request. */
    JsonElement deliverCard(JsonObject request, JsonObject application) throws BankError {
        String filialId = string(request, "filialId");
        JsonObject address = request.has("deliveryAddress") && request.get("deliveryAddress").isJsonObject()
                ? request.getAsJsonObject("deliveryAddress") : null;
        String place;
        if (filialId != null) {
            JsonObject office = find(bank.data.getAsJsonArray("offices"), "id", filialId);
            if (office == null) {
                throw new BankError(SERVER_MESSAGE, "Отделение " + filialId + " не найдено");
            }
            place = "в отделение «" + string(office, "name") + "», " + string(office, "address");
        } else if (address != null) {
            StringBuilder text = new StringBuilder();
            for (String part : new String[]{"city", "street", "house", "building", "flat"}) {
                JsonElement value = address.get(part);
                String shown = value == null || value.isJsonNull() ? null
                        : value.isJsonObject() ? (string(value.getAsJsonObject(), "value") != null
                                ? string(value.getAsJsonObject(), "value") : string(value.getAsJsonObject(), "name"))
                        : value.getAsString();
                if (shown != null && !shown.isBlank()) {
                    text.append(text.length() == 0 ? "" : ", ").append(shown);
                }
            }
            if (address.get("city") == null || address.get("street") == null || address.get("house") == null) {
                throw new BankError(SERVER_MESSAGE, "Укажите адрес доставки: город, улицу и дом");
            }
            place = "по адресу " + text;
        } else {
            throw new BankError(SERVER_MESSAGE, "Выберите отделение или адрес доставки карты");
        }
        application.add("state", state("SUCCESSES", "Карта заказана", "Карта будет доставлена " + place));
        application.add("actions", new JsonArray());
        return null;
    }

    /** The user's application approved with variants that are still to be chosen from. */
    JsonObject choosingApplication(String id) throws BankError {
        JsonObject application = find(bank.data.getAsJsonArray("creditApplications"), "id", id);
        if (application == null) {
            throw new BankError(INVALID_PARAMETERS, "Заявка " + id + " не найдена");
        } else if (!choosingVariant(application)) {
            throw new BankError(SERVER_MESSAGE, "По заявке " + id + " нет вариантов кредита на выбор");
        }
        return application;
    }

    /** The bank's decision on an application sent from the app (one it has a product id of). */
    void decide(JsonObject application) {
        JsonObject product = find(bank.data.getAsJsonArray("creditProducts"), "id", string(application, "productId"));
        if (product == null || !"PROCESSED".equals(string(application.getAsJsonObject("state"), "code"))) {
            return;
        }
        JsonArray actions = new JsonArray();
        BigDecimal amount = application.get("amount").getAsBigDecimal();
        if (product.has("variants") && amount.compareTo(product.get("approvedAmount").getAsBigDecimal()) <= 0) {
            approveWithVariants(application, product);
            actions.add("CANCEL");
        } else if (product.has("approvedAmount") && amount.compareTo(product.get("approvedAmount").getAsBigDecimal()) <= 0) {
            application.add("state", state("DOC_SIGN", "Одобрена", "Подпишите кредитный договор в приложении"));
            JsonObject decision = new JsonObject();
            decision.add("amount", application.get("amount"));
            decision.add("currency", application.get("currency"));
            decision.add("period", application.get("requestedPeriod"));
            JsonArray rates = new JsonArray();
            JsonObject rate = new JsonObject();
            rate.addProperty("note", bool(application, "insurance") ? "Ставка со страхованием" : "Ставка");
            rate.addProperty("value", product.get(bool(application, "insurance") && product.has("insuranceRate") ? "insuranceRate" : "rate").getAsBigDecimal().toPlainString().replace('.', ',') + "%");
            rates.add(rate);
            decision.add("interestRates", rates);
            application.add("decisionInfo", decision);
            actions.add("SIGN_DOC");
            actions.add("CANCEL");
        } else {
            application.add("state", state("FAILED", "Отказано", "Банк не может выдать кредит на этих условиях"));
        }
        application.add("actions", actions);
    }

    /**
     * The application approved with the product's variants (CreditApplicationVariantTO, CreditVariantTO): each for the
     * amount asked (at most the variant's maxAmount), for its term and at its rate, with the monthly payment; the first
     * one the main one, whose decision the application shows.
     */
    void approveWithVariants(JsonObject application, JsonObject product) {
        application.add("state", state("DOC_SIGN", "Одобрена", "Выберите вариант кредита"));
        application.addProperty("applicationDecisionComment", "Банк одобрил заявку и предлагает варианты кредита");
        application.addProperty("treeRoute", "1");
        application.addProperty("card", false);
        application.addProperty("docsAvailable", false);
        JsonArray variants = new JsonArray();
        for (JsonElement element : product.getAsJsonArray("variants")) {
            JsonObject offer = element.getAsJsonObject();
            BigDecimal amount = application.get("amount").getAsBigDecimal();
            if (offer.has("maxAmount")) {
                amount = amount.min(offer.get("maxAmount").getAsBigDecimal());
            }
            BigDecimal rate = offer.get("rate").getAsBigDecimal();
            int months = offer.get("months").getAsInt();
            JsonObject decision = new JsonObject();
            decision.addProperty("amount", amount);
            decision.add("currency", application.get("currency"));
            decision.addProperty("period", months + " мес.");
            JsonObject shownRate = new JsonObject();
            shownRate.addProperty("note", "Процентная ставка");
            shownRate.addProperty("value", rate.toPlainString().replace('.', ',') + "%");
            JsonArray rates = new JsonArray();
            rates.add(shownRate);
            decision.add("interestRates", rates);
            JsonObject termsLink = new JsonObject();
            termsLink.addProperty("titleLink", "Условия кредита");
            termsLink.addProperty("link", "https://expressbank.example/credit/terms");
            decision.add("termsLink", termsLink);
            BigDecimal payment = bool(offer, "card") ? BigDecimal.ZERO : annuity(amount, rate, months);
            JsonObject variant = new JsonObject();
            variant.addProperty("variantId", String.valueOf(variants.size() + 1));
            variant.addProperty("card", bool(offer, "card"));
            variant.add("productName", offer.get("productName"));
            variant.addProperty("mainDecision", variants.size() == 0);
            variant.addProperty("priority", variants.size() + 1);
            variant.add("decisionInfo", decision);
            variant.addProperty("monthlyPayment", payment);
            variant.addProperty("placeOfReceipt", bool(offer, "card") ? "Карта в отделении банка или по почте" : "Зачисление на текущий счёт");
            variant.addProperty("requestType", 1);
            variant.add("months", offer.get("months"));
            variant.add("rate", offer.get("rate"));
            JsonArray options = new JsonArray();
            options.add(option("Страхование", "Без страхования"));
            options.add(option(bool(offer, "card") ? "Льготный период" : "Ежемесячный платёж",
                    bool(offer, "card") ? "120 дней" : payment.toPlainString()));
            variant.add("options", options);
            JsonArray actions = new JsonArray();
            actions.add("GET_CREDIT");
            actions.add("MORE_DETAILS");
            variant.add("actions", actions);
            if (offer.has("insurance")) {
                variant.add("insuranceInfo", insurance(offer.getAsJsonObject("insurance"), amount, rate, months));
            }
            variant.addProperty("attachmentName", "Условия кредита по заявке " + string(application, "id") + ".txt");
            variant.addProperty("attachmentTextHint", "Индивидуальные условия каждого варианта — в одном документе");
            variants.add(variant);
        }
        application.addProperty("docsAvailable", true);
        application.addProperty("docsAvailableTextHint", "Индивидуальные условия каждого варианта — в одном документе");
        application.addProperty("attachmentName", "Условия кредита по заявке " + string(application, "id") + ".txt");
        application.add("creditVariant", variants);
        application.add("decisionInfo", variants.get(0).getAsJsonObject().get("decisionInfo"));
    }

    /**
     * A variant's insurance (CreditApplication.InsuranceInfo): a yearly premium of the insurance's "rate" (percent) of
     * the debt left at the start of each year of the credit (paid by the annuity), from today.
     */
    static JsonObject insurance(JsonObject terms, BigDecimal amount, BigDecimal rate, int months) {
        BigDecimal annuity = annuity(amount, rate, months);
        BigDecimal debt = amount;
        JsonArray schedule = new JsonArray();
        for (int month = 0; month < months && debt.signum() > 0; month++) {
            if (month % 12 == 0) {
                JsonObject payment = new JsonObject();
                payment.addProperty("date", LocalDate.now().plusMonths(month).format(DATE));
                payment.addProperty("amount", debt.multiply(terms.get("rate").getAsBigDecimal()).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
                schedule.add(payment);
            }
            BigDecimal interest = debt.multiply(rate).divide(BigDecimal.valueOf(1200), 2, RoundingMode.HALF_UP);
            debt = debt.subtract(annuity.subtract(interest).min(debt));
        }
        JsonObject limitPercent = new JsonObject();
        limitPercent.addProperty("textHint", "от остатка долга в год");
        limitPercent.addProperty("value", terms.get("rate").getAsBigDecimal().toPlainString().replace('.', ',') + "%");
        JsonObject info = new JsonObject();
        info.add("name", terms.get("name"));
        info.addProperty("amount", amount);
        info.addProperty("period", months + " мес.");
        info.addProperty("periodPayment", "Раз в год");
        info.add("schedulePayments", schedule);
        info.add("limitPercent", limitPercent);
        return info;
    }

    /**
     * Read by DownloadFile (parseIs: the file's bytes) for "docType" CREDIT_APPLICATION: the individual terms of the
     * variants the bank approved the application ("docId") with; other documents as HistoryCalls.download.
     */
    JsonElement download(Call call, Bank.Handler others) throws BankError {
        if (!"CREDIT_APPLICATION".equals(call.param("docType"))) {
            return others.answer(call);
        }
        bank.checkBank(call);
        JsonObject application = find(bank.data.getAsJsonArray("creditApplications"), "id", call.param("docId"));
        if (application == null || !application.has("creditVariant")) {
            throw new BankError(SERVER_MESSAGE, "Документы по заявке " + call.param("docId") + " не готовы");
        }
        StringBuilder text = new StringBuilder("Индивидуальные условия кредита по заявке № " + string(application, "id")
                + " от " + string(application, "date") + "\n" + string(bank.user, "name") + "\n\n");
        for (JsonElement element : application.getAsJsonArray("creditVariant")) {
            JsonObject variant = element.getAsJsonObject();
            JsonObject decision = variant.getAsJsonObject("decisionInfo");
            text.append(string(variant, "productName")).append(bool(variant, "mainDecision") ? " (основной вариант)" : "")
                    .append(": сумма ").append(decision.get("amount").getAsBigDecimal().stripTrailingZeros().toPlainString())
                    .append(" руб., срок ").append(string(decision, "period")).append(", ставка ")
                    .append(decision.getAsJsonArray("interestRates").get(0).getAsJsonObject().get("value").getAsString())
                    .append(" годовых").append(bool(variant, "card") ? ", кредитная карта"
                            : ", ежемесячный платёж " + variant.get("monthlyPayment").getAsBigDecimal().toPlainString() + " руб.")
                    .append("\n");
        }
        return with("content", new JsonPrimitive(Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8))));
    }

    static JsonObject option(String key, String value) {
        JsonObject option = new JsonObject();
        option.addProperty("key", key);
        option.addProperty("value", value);
        return option;
    }

    /**
     * Parsed by CreditApplicationActonRequest (sign, cancel: only the result): the application ("applicationId")
     * signed (SUCCESSES) or cancelled (FAILED), if it offers that action.
     */
    JsonElement applicationAction(Call call, String action) throws BankError {
        bank.checkBank(call);
        JsonObject application = find(bank.data.getAsJsonArray("creditApplications"), "id", call.param("applicationId"));
        if (application == null) {
            throw new BankError(INVALID_PARAMETERS, "Заявка " + call.param("applicationId") + " не найдена");
        }
        JsonArray actions = application.getAsJsonArray("actions");
        if (actions == null || !actions.contains(new JsonPrimitive(action))) {
            throw new BankError(SERVER_MESSAGE, "SIGN_DOC".equals(action) ? "Заявку нельзя подписать" : "Заявку нельзя отменить");
        }
        application.add("state", "SIGN_DOC".equals(action)
                ? state("SUCCESSES", "Договор подписан", "Деньги поступят на ваш счёт в течение дня")
                : state("FAILED", "Отменена", "Заявка отменена вами"));
        application.add("actions", new JsonArray());
        return null;
    }

    static JsonObject state(String code, String name, String comment) {
        JsonObject state = new JsonObject();
        state.addProperty("code", code);
        state.addProperty("name", name);
        state.addProperty("date", LocalDate.now().format(DATE));
        state.addProperty("comment", comment);
        return state;
    }

    /** The deposits closed here, kept apart from the user's products. */
    JsonArray closedDeposits() {
        if (!bank.data.has("closedDeposits")) {
            bank.data.add("closedDeposits", new JsonArray());
        }
        return bank.data.getAsJsonArray("closedDeposits");
    }

    /** The user's open deposit that may be closed, if the bank closes deposits in the mobile bank. */
    JsonObject closingDeposit(String id) throws BankError {
        if (!bool(bank.bankInfo.getAsJsonObject("settings"), "closeDepositEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Закрытие вкладов в мобильном банке недоступно");
        }
        JsonObject deposit = id == null ? null : find(bank.data.getAsJsonArray("deposits"), "id", id);
        if (deposit == null) {
            throw new BankError(INVALID_PARAMETERS, "Вклад " + id + " не найден");
        } else if (deposit.has("closeDateS") || !bool(deposit, "closeEnabled")) {
            throw new BankError(SERVER_MESSAGE, "Вклад «" + string(deposit, "productName") + "» нельзя закрыть в мобильном банке");
        }
        return deposit;
    }

    static LocalDate expiry(JsonObject deposit) {
        return LocalDate.parse(string(deposit.getAsJsonObject("term"), "expiryDateS"), DATE);
    }

    /** The interest a contract account gets (or gives back, if negative) when the deposit is closed on the date. */
    static BigDecimal closingInterest(JsonObject deposit, JsonObject contract, LocalDate date) {
        JsonObject term = deposit.getAsJsonObject("term");
        BigDecimal amount = contract.get("currentAmount").getAsBigDecimal();
        if (!date.isBefore(expiry(deposit))) {
            LocalDate last = LocalDate.parse(string(term, "lastInterestPayDateS"), DATE);
            return yearShare(amount, contract.get("interestRate").getAsBigDecimal(), ChronoUnit.DAYS.between(last, date));
        }
        LocalDate open = LocalDate.parse(string(deposit, "openDateS"), DATE);
        BigDecimal paid = contract.has("interestPaid") ? contract.get("interestPaid").getAsBigDecimal() : BigDecimal.ZERO;
        return yearShare(amount, term.get("earlyCloseRate").getAsBigDecimal(), ChronoUnit.DAYS.between(open, date)).subtract(paid);
    }

    /** The interest on the amount at the yearly rate (percent) for the days, in kopecks. */
    static BigDecimal yearShare(BigDecimal amount, BigDecimal rate, long days) {
        return amount.multiply(rate).multiply(BigDecimal.valueOf(Math.max(days, 0)))
                .divide(BigDecimal.valueOf(36500), 2, RoundingMode.HALF_UP);
    }

    /**
     * The contract accounts of the user's open deposits as Account.parse reads an account: not shown in Finances
     * ("show" false) but in the own-transfer form's lists, paying out if the deposit lets money out ("depositOut"),
     * taking money in if it is topped up ("depositIn").
     */
    static JsonArray depositAccounts(Bank bank) {
        JsonArray accounts = new JsonArray();
        for (JsonElement deposit : bank.data.getAsJsonArray("deposits")) {
            for (JsonElement element : deposit.getAsJsonObject().getAsJsonArray("contractAccounts")) {
                JsonObject contract = element.getAsJsonObject();
                JsonObject actions = contract.has("actions") ? contract.getAsJsonObject("actions") : new JsonObject();
                JsonObject account = contract.getAsJsonObject("account").deepCopy();
                account.add("bankId", deposit.getAsJsonObject().get("bankId"));
                account.addProperty("show", false);
                JsonObject permissions = new JsonObject();
                permissions.addProperty("canPay", bool(actions, "depositOut"));
                permissions.addProperty("debitAvailable", bool(actions, "depositOut"));
                permissions.addProperty("creditAvailable", bool(actions, "depositIn"));
                account.add("permissions", permissions);
                JsonObject mode = with("mode", new JsonPrimitive("WITHOUT_CARDS"));
                JsonObject setting = new JsonObject();
                setting.add("cardsForOwnDt", mode);
                setting.add("cardsForOwnKt", mode);
                account.add("setting", setting);
                account.add("limits", new JsonArray());
                account.add("showSum", contract.get("currentAmount"));
                account.add("detailSum", contract.get("currentAmount"));
                account.add("availableWhenPay", contract.get("currentAmount"));
                accounts.add(account);
            }
        }
        return accounts;
    }

    /** {deposit, contract account} of the app's product id of a deposit's contract account, or null. */
    JsonObject[] contractAccount(String productId) {
        Matcher id = PRODUCT_ID.matcher(productId == null ? "" : productId);
        if (!id.matches() || id.group(2) != null) {
            return null;
        }
        for (JsonElement deposit : bank.data.getAsJsonArray("deposits")) {
            for (JsonElement contract : deposit.getAsJsonObject().getAsJsonArray("contractAccounts")) {
                if (id.group(1).equals(string(contract.getAsJsonObject().getAsJsonObject("account"), "id"))) {
                    return new JsonObject[]{deposit.getAsJsonObject(), contract.getAsJsonObject()};
                }
            }
        }
        return null;
    }
}
