<#import "template.ftl" as layout>
<@layout.registrationLayout displayMessage=!messagesPerField.existsError('code-exception'); section>
    <#if section = "header">
        <#if register>${msg("verifyPhoneOrEmailRegisterTitle")}<#else>${msg("verifyPhoneOrEmailTitle")}</#if>
    <#elseif section = "form">
        <form id="kc-verify-code-form" class="${properties.kcFormClass!}" action="${url.loginAction}" method="post">
            <input type="hidden" name="timer" value="${timer?c}"/>
            <div class="${properties.kcFormGroupClass!}">
                <div class="${properties.kcLabelWrapperClass!}">
                    <label for="verification_code" class="${properties.kcLabelClass!}"><#if usernameIsPhone>${msg("verificationCodeLabel", username)}<#else>${msg("verificationCodeEmailLabel")}</#if></label>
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
            <div class="${properties.kcFormGroupClass!}">${msg("verificationCodeResendHint", timer?c)}</div>
            <div id="kc-form-buttons" class="${properties.kcFormButtonsClass!}">
                <input class="${properties.kcButtonClass!} ${properties.kcButtonPrimaryClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="doSubmit" type="submit" value="${msg("doSubmit")}"/>
                <input class="${properties.kcButtonClass!} ${properties.kcButtonDefaultClass!} ${properties.kcButtonBlockClass!} ${properties.kcButtonLargeClass!}" name="doGetNewVerificationCode" type="submit" value="${msg("doGetNewVerificationCode")}"/>
            </div>
        </form>
    </#if>
</@layout.registrationLayout>
