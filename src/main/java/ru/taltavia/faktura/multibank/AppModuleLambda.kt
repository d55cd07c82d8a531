/*
 * Builds the application's Koin module by appending bean definitions straight into a
 * ModuleDefinition's definitions list instead of going through DSL helper calls. The object has
 * the Function1<ModuleDefinition, Unit> shape of a module-body lambda with receiver, so invoke
 * runs with the module being built as its argument. It registers the ModuleDefinition itself,
 * seventeen interactor interfaces and sixteen view model interfaces, each with exactly one
 * definition. Instances are created later, on first lookup, by the factory objects named in each
 * entry.
 */
package ru.taltavia.faktura.multibank

import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Kind
import ru.taltavia.faktura.multibank.storage.IAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IBankInteractor
import ru.taltavia.faktura.multibank.storage.IBankListInteractor
import ru.taltavia.faktura.multibank.storage.IBonusBalanceInteractor
import ru.taltavia.faktura.multibank.storage.IBonusTotalInteractor
import ru.taltavia.faktura.multibank.storage.ICanRevokeInteractor
import ru.taltavia.faktura.multibank.storage.ICardInteractor
import ru.taltavia.faktura.multibank.storage.IDefaultPayeeBank
import ru.taltavia.faktura.multibank.storage.IDocViewInteractor
import ru.taltavia.faktura.multibank.storage.IFpsAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IFpsDefaultAccountInteractor
import ru.taltavia.faktura.multibank.storage.IFpsPhoneNumberInteractor
import ru.taltavia.faktura.multibank.storage.IIntraAccountListInteractor
import ru.taltavia.faktura.multibank.storage.IIntraDefaultAccountInteractor
import ru.taltavia.faktura.multibank.storage.IPfmOperationInteractor
import ru.taltavia.faktura.multibank.storage.IProductInfoInteractor
import ru.taltavia.faktura.multibank.storage.IRevokeInfoInteractor
import ru.taltavia.faktura.multibank.ui.dialog.IStatesDialogViewModel
import ru.taltavia.faktura.multibank.ui.fragment.abstract_finances_fragment.IAbstractFinancesViewModel
import ru.taltavia.faktura.multibank.ui.fragment.bonuses_fragment.IBonusesViewModel
import ru.taltavia.faktura.multibank.ui.fragment.card_detail_fragment.ICardDetailViewModel
import ru.taltavia.faktura.multibank.ui.fragment.fps_fragment.IFpsViewModel
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.IFpsSettingsFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.customization_fragment.IFpsCustomizationFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.fps_settings_fragment.install_bank_fragment.IFpsInstallBankFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.intra_settings_fragment.IIntraSettingsViewModel
import ru.taltavia.faktura.multibank.ui.fragment.loan_early_repayment_doc_fragment.ILoanEarlyRepaymentDocFragmentViewModel
import ru.taltavia.faktura.multibank.ui.fragment.main_page_fragment.IMainPageViewModel
import ru.taltavia.faktura.multibank.ui.fragment.pfm_operation_detail_fragment.IPfmOperationDetailViewModel
import ru.taltavia.faktura.multibank.ui.fragment.revoke_reason_fragment.IRevokeReasonViewModel
import ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment.ISearchViewModel
import ru.taltavia.faktura.multibank.ui.fragment.transfer_inner_fragment.ITransferInnerViewModel
import ru.taltavia.faktura.multibank.ui.fragment.vcard_issue_doc_fragment.IVCardIssueDocFragmentViewModel

// Application module: every interactor and view model is registered as a singleton definition.
@Suppress("SpellCheckingInspection")
internal object AppModuleLambda : Function1<ModuleDefinition, Unit> {
    /**
     * Invoke only adds descriptions to the list and builds no interactor or view model, because
     * every entry has isEager = false. Every entry also uses Kind.Single, so the first lookup of a
     * type runs its factory and caches the result, and each later lookup of that type returns the
     * same instance. Because creation is deferred, the order of these add calls does not set the
     * order in which objects are built. That order comes from which types are requested first at
     * runtime.
     */
    override fun invoke(receiver: ModuleDefinition) {
        // Makes the ModuleDefinition under construction itself resolvable as a singleton, with its
        // factory built around receiver. allowOverride = false here, as on every entry below,
        // means no entry is meant to replace another definition of the same primary type. Each
        // primary type in this list appears exactly once.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = ModuleDefinition::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = ModuleDefinitionFactory(receiver)))
        // Interactor factories from here through the intra account list entry are passed as bare
        // objects with no constructor arguments, so no per-registration state is handed to them.
        // Whatever each interactor depends on is resolved inside those factory objects, not in
        // this file.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IBankListInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = BankListInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IDefaultPayeeBank::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = DefaultPayeeBankFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IBankInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = BankInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IBonusBalanceInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = BonusBalanceInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IBonusTotalInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = BonusTotalInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = ICardInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = CardInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IProductInfoInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = ProductInfoInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IPfmOperationInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = PfmOperationInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IDocViewInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = DocViewInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IRevokeInfoInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = RevokeInfoInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = ICanRevokeInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = CanRevokeInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IFpsPhoneNumberInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = FpsPhoneNumberInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IFpsDefaultAccountInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = FpsDefaultAccountInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IFpsAccountListInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = FpsAccountListInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IAccountListInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = AccountListInteractorFactory))
        // The intra default-account and intra account-list interfaces are distinct types from the
        // Fps ones registered just above. Each therefore gets its own singleton, and a lookup of
        // one group never returns an instance of the other.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IIntraDefaultAccountInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = IntraDefaultAccountInteractorFactory))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IIntraAccountListInteractor::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = IntraAccountListInteractorFactory))
        // From here to the end, each view model factory is constructed with receiver, so it holds
        // a reference to this ModuleDefinition. The factory object is created now, during invoke,
        // even though the view model itself is built only on first lookup. For example, the first
        // get of ISearchViewModel runs SearchViewModelFactory's definition, and a second get
        // anywhere returns that same cached object.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = ISearchViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = SearchViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IFpsViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = FpsViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IPfmOperationDetailViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = PfmOperationDetailViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IStatesDialogViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = StatesDialogViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = ICardDetailViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = CardDetailViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = ITransferInnerViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = TransferInnerViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IBonusesViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = BonusesViewModelFactory(receiver)))
        // Like the others, this is Kind.Single. Every screen that resolves
        // IAbstractFinancesViewModel shares one instance, and that instance's state lasts as long
        // as the Koin context rather than as long as any single fragment.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IAbstractFinancesViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = AbstractFinancesViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IMainPageViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = MainPageViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IRevokeReasonViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = RevokeReasonViewModelFactory(receiver)))
        // The loan early repayment and virtual card issue document view models are separate
        // interfaces, so each document screen type has its own shared instance. Two visits to the
        // same document screen reuse one object, which carries over whatever state it held from
        // the earlier visit.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = ILoanEarlyRepaymentDocFragmentViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = LoanEarlyRepaymentDocFragmentViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IVCardIssueDocFragmentViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = VCardIssueDocFragmentViewModelFactory(receiver)))
        // The FPS settings view model and the install-bank and customization view models
        // registered after it are three distinct types, each resolving to its own singleton. Any
        // data they share has to come through what their factories inject, not through a common
        // instance.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IFpsSettingsFragmentViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = FpsSettingsFragmentViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IFpsInstallBankFragmentViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = FpsInstallBankFragmentViewModelFactory(receiver)))
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IFpsCustomizationFragmentViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = FpsCustomizationFragmentViewModelFactory(receiver)))
        // A new interface can be appended with the same argument pattern, and as long as it is not
        // yet in this list it gets its own single lazy definition. Adding a type that is already
        // listed would create a second definition for it while override is disabled on every
        // entry.
        receiver.definitions.add(BeanDefinition(name = "", primaryType = IIntraSettingsViewModel::class, kind = Kind.Single, isEager = false, allowOverride = false, definition = IntraSettingsViewModelFactory(receiver)))
    }
}
