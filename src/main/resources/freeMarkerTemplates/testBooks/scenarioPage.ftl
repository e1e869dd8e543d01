<#ftl output_format="HTML">
<#macro element e>
<#if e.typeName() == "STEP">
<li class="step"><b>${e.type!}</b> ${e.text!}<#if (e.remarks)?has_content> <i>(${e.remarks})</i></#if></li>
<#else>
<li class="table"><#if (e.title)?has_content><b>${e.title}</b></#if>
<table><tr><#list e.headers as h><th>${h!}</th></#list></tr>
<#list e.rows as r><tr><#list r as c><td>${c!}</td></#list></tr></#list></table>
<#if (e.remarks)?has_content><i>${e.remarks}</i></#if></li>
</#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>${scenario.title}</title>
<style>
body { font-family: sans-serif; margin: 2em; }
table { border-collapse: collapse; margin: .3em 0; }
th, td { border: 1px solid #999; padding: .2em .6em; text-align: left; }
.tag { background: #def; border-radius: 3px; padding: 0 .4em; margin-right: .3em; }
ul.header { list-style: none; padding: 0; }
</style>
</head>
<body>
<p><a href="index.html">Test book</a> &middot; ${timestamp}</p>
<h1>${scenario.title}</h1>
<#list scenario.metadataLines as line><p>${line}</p></#list>
<#if scenario.topLevelTagValues?has_content><p><#list scenario.topLevelTagValues as t><span class="tag">${t}</span></#list></p></#if>
<#if scenario.header?has_content><ul class="header"><#list scenario.header as e><@element e/></#list></ul></#if>
<h2>Steps</h2>
<ol class="steps"><#list scenario.body as e><@element e/></#list></ol>
</body>
</html>
