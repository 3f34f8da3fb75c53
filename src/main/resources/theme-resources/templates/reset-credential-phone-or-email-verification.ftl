<#import "template.ftl" as layout>
<@layout.registrationLayout displayMessage=!messagesPerField.existsError('code-exception'); section>
    <#if section = "header">
        ${msg("emailForgotTitle")}
    <#elseif section = "form">
        <form id="kc-reset-code-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <div class="${properties.kcFormGroupClass!}">
                <div class="${properties.kcLabelWrapperClass!}">
                    <label for="verification_code" class="${properties.kcLabelClass!}">${msg("verificationCodeLabel", username)}</label>
                </div>
                <div class="${properties.kcInputWrapperClass!}">
                    <input type="text" id="verification_code" name="verification_code" class="${properties.kcInputClass!}" autocomplete="off" autofocus aria-invalid="<#if messagesPerField.existsError('code-exception')>true</#if>"/>
                    <#if messagesPerField.existsError('code-exception')>
                        <span id="input-error-code" class="${properties.kcInputErrorMessageClass!}" aria-live="polite">
                            ${kcSanitize(messagesPerField.get('code-exception'))?no_esc}
                        </span>
                    </#if>
                </div>
            </div>
            <div id="kc-form-buttons" class="${properties.kcFormButtonsClass!}">
                <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="doSubmit" type="submit" value="${msg("doSubmit")}"/>
                <input class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="doGetNewVerificationCode" type="submit" value="${msg("doGetNewVerificationCode")}"/>
            </div>
        </form>
    </#if>
</@layout.registrationLayout>
