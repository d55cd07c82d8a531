package ru.taltavia.faktura.multibank.model.forms;

/**Обратный вызов, которым вложенный контрол уведомляет владельца**/
public interface Callable
{
    void methodToPass();
}
